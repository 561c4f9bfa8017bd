package org.galdarix.common.file;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;

/**
 * The multipart body of an upload. While the body is written, the running byte total goes to the
 * listener through OutputStreamProgress; a null listener only sends the body.
 */
@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	private final ProgressListener listener;

	public MultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new OutputStreamProgress(outstream, listener));
	}
}
