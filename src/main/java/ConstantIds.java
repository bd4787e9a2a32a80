public interface ConstantIds {
    /**
     * Each id comes from ResourceLoader.nextId in declaration order, so reordering these changes
     * their values.
     */
    int firstSlot   = ResourceLoader.nextId();
    int secondSlot  = ResourceLoader.nextId();
    int thirdSlot   = ResourceLoader.nextId();
    int fourthSlot  = ResourceLoader.nextId();
    int fifthSlot   = ResourceLoader.nextId();
    int sixthSlot   = ResourceLoader.nextId();
    int seventhSlot = ResourceLoader.nextId();
    int eighthSlot  = ResourceLoader.nextId();
}
