/*
 * Holds an ordered list of members that serves as a multi-part map key, with member-wise equality
 * and a hash that is cached until the next mutation. Members can be appended or prepended, read by
 * position, split into a leading key and a trailing key, or shallow-copied into a new key.
 */
package com.dornemex.abi.core.engine;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.ArrayList;
import java.util.List;

public class CompositeKey {
    
    /**
     * Estimated bytes per key instance: the aligned size of the object header, one reference, one
     * int and one boolean. The member list itself is not counted.
     */
    public static final int HEAPSIZE_OVERHEAD
        = OccupyByte.align(
            OccupyByte.OBJECT + OccupyByte.REFERENCE + OccupyByte.INT + OccupyByte.BOOLEAN);

    private List<Object> _dims = new ArrayList<Object>();
    
    private int _hashCode;
    /**
     * Starts dirty so that the first hashCode call computes the value; every add or push marks it
     * dirty again.
     */
    private boolean _isDirty = true;
    
    public CompositeKey(){
    }    
    
    public void addMember(Object member){
        _dims.add(member);
        _isDirty = true;
    }

    public void pushMember(Object member){
        _dims.add(0, member);
        _isDirty = true;
    }

    public Object getMember(int index){
        return _dims.get(index);
    }
    
    public int getMemberCount(){
        return _dims.size();
    }
    
    /**
     * An out-of-range firstN, including one equal to the member count, returns this key and null.
     * Otherwise members [a,b,c] with firstN 1 give keys [a] and [b,c], and firstN 0 gives an empty
     * first key.
     */
    public CompositeKey[] split(int firstN) {
        CompositeKey first = this;
        CompositeKey second = null;
        if (firstN >= 0 && firstN < getMemberCount()) {
            first = new CompositeKey();
            second = new CompositeKey();
            for (int i = 0; i < _dims.size(); i++) {
                Object member = _dims.get(i);
                if (i < firstN) {
                    first.addMember(member);
                }
                else {
                    second.addMember(member);
                }
            }
        }
        return new CompositeKey[] { first, second };
    }

    public CompositeKey copy(){
        CompositeKey inst = new CompositeKey();
        for(int i=0; i<_dims.size(); i++){
            Object member = _dims.get(i);
            inst.addMember(member);
        }
        return inst;
    }
    
    public int hashCode(){
        if(_isDirty){
            _isDirty = false;
            _hashCode = 0;
            for(int i=0; i<_dims.size(); i++){
                Object member = _dims.get(i);
                // Polynomial hash over the members in order, with null hashed as an empty string;
                // Integer members 1 and 2 give (0*31+1)*31+2 = 33.
                _hashCode = _hashCode * 31 + (member == null ? "" : member).hashCode();
            }
        }
        return _hashCode;
    }
    
    public boolean equals(Object another){
        // Requires the same size and pairwise equal members in the same order, with null matching
        // only null.
        if(another instanceof CompositeKey && _dims.size() == ((CompositeKey)another)._dims.size()){
            for(int i=0; i<_dims.size(); i++){
                Object member = _dims.get(i);
                Object anotherMember = ((CompositeKey)another)._dims.get(i);
                if(member == null){
                    if(anotherMember != null){
                        return false;
                    }
                }
                else{
                    if(!member.equals(anotherMember)){
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

}
