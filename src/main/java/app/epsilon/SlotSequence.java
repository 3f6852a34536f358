package app.epsilon;

record SlotSequence(int sequence, int slot) {
    SlotSequence reset() {
        return new SlotSequence(sequence, /*slot*/ 0);
    }
}
