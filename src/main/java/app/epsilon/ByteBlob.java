/*
 * Holds two int coordinates and a byte array, copying the array both on construction and on every
 * read.
 */
package app.epsilon;

public record ByteBlob(int x, int y, byte[] data) implements Block {
    public ByteBlob(int x, int y, byte[] data) {
        data = data.clone();

        this.x = x;
        this.y = y;
        this.data = data;
    }

    @Override
    public byte[] data() {
        return data.clone();
    }
}
