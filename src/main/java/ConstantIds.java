public interface ConstantIds {
    /**
     * Each id comes from ResourceCache.allocateOne in declaration order, so reordering these changes
     * their values.
     */
    int firstSlot   = ResourceCache.allocateOne();
    int secondSlot  = ResourceCache.allocateOne();
    int thirdSlot   = ResourceCache.allocateOne();
    int fourthSlot  = ResourceCache.allocateOne();
    int fifthSlot   = ResourceCache.allocateOne();
    int sixthSlot   = ResourceCache.allocateOne();
    int seventhSlot = ResourceCache.allocateOne();
    int eighthSlot  = ResourceCache.allocateOne();
}
