/*
 * A background thread copies the source byte by byte into a queue of at most 20000 bytes, and the
 * read methods only drain that queue, never waiting on the source. The thread stops at end of
 * source, on an IOException, or when a full queue makes add throw IllegalStateException. close
 * also ends the loop and closes the source.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

class QueuedInputStream extends InputStream {
	ArrayBlockingQueue<Byte> buffer = new ArrayBlockingQueue<Byte>(20000);
	InputStream source;
	boolean stopped;
	Thread reader;
	volatile boolean failed;
	public QueuedInputStream(InputStream source)
	{

		this.source = source;
		// Background thread that moves bytes from the source into the queue
		reader = new Thread(){
			public void run()
			{
				while (stopped == false)
				{
					try{
    			
						int b = QueuedInputStream.this.source.read();

						// End of source also sets failed, so calls throw IOException once the
						// queued bytes are read.
						if(b == -1){
							QueuedInputStream.this.stopped = true;
							QueuedInputStream.this.failed = true;
						}else
						{
							QueuedInputStream.this.buffer.add((byte)b);
						}
					}catch(IOException | IllegalStateException  ex)
					{
						QueuedInputStream.this.stopped = true;
						QueuedInputStream.this.failed = true;
					}
    			
				}
			}

		};
		reader.start();
	}
	
	@Override
	public int available() throws IOException {
		if(failed && buffer.isEmpty()) throw new IOException();
		return buffer.size();
	}
		
	@Override
	public void close() throws IOException {
		stopped = true;
		source.close();
	}
	
	@Override
	public int read() throws IOException {
		if(failed && buffer.isEmpty()) throw new IOException();
		// Here -1 only means nothing is queued at this moment; & 0xFF turns a stored byte of -1
		// back into 255.
		if(buffer.size() > 0)
			return buffer.poll() & 0xFF;
		else 
			return -1;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if(failed && this.buffer.isEmpty()) throw new IOException();
		if(this.buffer.size() > 0)
		{
			// Copies as many bytes as are queued, up to length: with 30 queued and a length of 100
			// it returns 30.
			int max = Math.min(length, this.buffer.size());
			for(int i=0;i<max;i++)
				buffer[offset + i] = this.buffer.poll();
			return max;
		}else
			return -1;
	}

}
