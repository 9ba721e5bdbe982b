/*
 * Plays PCM audio by queuing AudioPackets and feeding their payloads to a streaming AudioTrack
 * from a dedicated thread. start creates the track, the lock and the queue, then launches the
 * thread, which sets playing and loops, taking the oldest packet each time. enqueue adds packets
 * only while playing is true and the lock exists. stop clears playing, waits for the thread to
 * reset stopping as it exits, then empties the queue and releases the track. Reads and changes of
 * the shared list happen under frameLock.
 */
package com.sdk.network;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class AudioPlayer
{
	private AudioTrack audioTrack = null;
	private volatile ArrayList<AudioPacket> pendingFrames = null;
	private volatile ReentrantLock frameLock = null;
	private volatile boolean playing = false;
	private volatile boolean stopping = false;
	private boolean ready = false;
	
	public AudioPlayer(int mode)
	{
	}

	public void stop()
	{
		if ( playing )
		{
			playing = false;
			stopping = true;
			// Wait until the play thread has left its loop
			while ( stopping )
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					Log.v(ex.getStackTrace()[0].getMethodName(), ex.toString());
				}
			}
		}
		
		if ( frameLock != null )
		{
			frameLock.lock();
			if ( pendingFrames != null )
			{
				while ( pendingFrames.size() > 0 )
				{
					AudioPacket nextFrame = pendingFrames.get(0);
					if ( nextFrame != null )
					{
						pendingFrames.remove(0);
					}
				}
				pendingFrames = null;
			}
			frameLock.unlock();
			pendingFrames = null;
		}
		
		frameLock = null;
		if ( audioTrack != null )
		{
	            audioTrack.stop();
	            audioTrack.release();
	            audioTrack = null;
		}
	}
	
	public void enqueue(AudioPacket frame)
	{
		// The lock is copied to a local so that the same object is locked and unlocked even if
		// stop nulls frameLock meanwhile.
		ReentrantLock lock = frameLock;
		if ( lock != null && playing )
		{
			lock.lock();
			int size = pendingFrames != null ? pendingFrames.size() : 0;
			lock.unlock();
			// Frames are dropped once more than 20 are queued, so the queue peaks at 21: at size
			// 20 the frame is added, at 21 it is dropped.
			if ( size > 20 )
			{
				return;
			}
			lock.lock();
			if ( pendingFrames != null )
			{
				pendingFrames.add(frame);
			}
			lock.unlock();
		}
	}
	
	public boolean start(int sampleRateHz, boolean is8bit, boolean isMonoChn)
	{
	    int channels = isMonoChn ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;
	    int audioEncoding = is8bit ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
	    // The track buffer uses the minimum size Android reports for this rate, channel layout and
	    // sample width.
	    int bufferSize = android.media.AudioTrack.getMinBufferSize(sampleRateHz, channels, audioEncoding);
	    
	    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateHz, channels, audioEncoding, bufferSize, AudioTrack.MODE_STREAM);
	    if (audioTrack == null)
	    {
	        return false;
	    }
	    
	    frameLock = new ReentrantLock();
	    if ( frameLock == null ) return false;
	    pendingFrames = new ArrayList<AudioPacket>();
	    if ( pendingFrames == null ) return false;
	    audioTrack.play();
	    
	    startPlayThread();
	    
	    return true;
	}
	
	void startPlayThread()
	{
        Thread render_thd = new Thread("Audio Play Thread")
        {
            @Override
            public void run()
            {
            	// playing is set here rather than in start, so frames enqueued before this thread
            	// runs are not queued.
            	playing = true;
            	while (playing && (pendingFrames != null))
            	{
            		frameLock.lock();
            		int size = pendingFrames.size();
            		frameLock.unlock();
            		if ( size > 0 )
            		{
            			frameLock.lock();
            			AudioPacket nextFrame = pendingFrames.get(0);
            			pendingFrames.remove(0);
            			frameLock.unlock();
            			if ( nextFrame != null )
            			{
            				// In stream mode write blocks until the payload is handed to the
            				// track, which paces this loop to playback.
            				audioTrack.write(nextFrame.data, 0, nextFrame.dataLength);
            				nextFrame.data = null;
            				
            			}
            		}
            		else
            		{
            			SystemClock.sleep(1);
            		}
            	}
            	// Lets stop() return from its wait, since the loop has exited.
            	stopping = false;
            }
        };
  	  	render_thd.start();
	}

}
