/*
 * Lets a widget expose its references: pickReferences hands each one to a read visitor, and
 * fixReferences hands each one to a write visitor.
 */
package com.dornemex.abi.dashboard.model.widget;

import com.dornemex.abi.dashboard.model.IReference;

public interface IPropertyReference {
    
    void pickReferences(IReadableVisitor visitor);
    
    void fixReferences(IWritableVisitor visitor);

    public interface IWritableVisitor {
        void write(IReference reference);
    }
    
    public interface IReadableVisitor {
        void read(IReference reference);
    }
    
}
