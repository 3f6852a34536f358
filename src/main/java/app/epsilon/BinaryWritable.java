package app.epsilon;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializes the object to out. IOExceptions from the stream propagate to the caller.
 */
interface BinaryWritable {
	void write(DataOutputStream out) throws IOException;
}
