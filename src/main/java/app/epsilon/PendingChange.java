package app.epsilon;

/**
 * A group of block changes that a branch has not applied yet: the changed positions, the timed
 * entries they bring, and the offset in the branch's journal where they apply.
 */
interface PendingChange {
}
