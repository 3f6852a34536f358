/*
 * Sealed interface: only the listed record kinds may implement it, so a switch over Block can
 * cover every case.
 */
package app.epsilon;

public sealed interface Block permits ChunkLoad, ViewCenter, BlockChangeAck, CountValue, FloatValue, IntValue, FlaggedFloat, FloatHolder, ByteBlob, NameTag, ChunkUnload, Count, BlockChange, BlockEntityUpdate, BlockActionEvent, MapEntry, TagSet, BorderUpdate, ItemStats {
}
