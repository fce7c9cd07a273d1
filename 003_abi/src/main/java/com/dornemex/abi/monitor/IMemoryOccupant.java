/*
 * Sets the protocol between a memory holder and its listener, which answers each proposed total
 * with a Reply: the shared HereYouAre or TryAgain instances, or a GiveUp holding the usable
 * memory.
 */
package com.dornemex.abi.monitor;

interface IMemoryOccupant {
    public static Reply HereYouAre = new Reply() {};
    public static Reply TryAgain = new Reply() {};
    static class GiveUp implements Reply{
        private long _allUsable;
        public GiveUp(long allUsableMemory){
            _allUsable = allUsableMemory;
        }
        public long getUsableMemory(){
            return _allUsable;
        }
    }

    public long getUsedBytes();
    public void setBeggingListener(IBeggingListener listener);

    interface IBeggingListener{
        public Reply beg(long oldBytes,long newBytes);
    }
    interface Reply{}
}
