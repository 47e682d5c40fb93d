/*
 * Moves one file over a D2D stream. The sender writes the length as a long, then the bytes in
 * chunks of up to 1 MiB. The receiver reads that length and writes the bytes either to a temporary
 * file that it renames into place, or straight to the SD card through a helper. Each network read
 * or write runs on a single-thread executor so the caller stops waiting after 20 seconds, and a
 * caller callback can stop the transfer between chunks. Both methods hold the class lock, so only
 * one transfer runs at a time.
 */
package com.samsung.d2d.util;

import android.os.Environment;
import android.os.StatFs;

import com.samsung.d2d.command.D2DInputStream;
import com.samsung.d2d.command.D2DOutputStream;
import com.samsung.sphoto.decoder.Utils.SDCardHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ImageStream
{
	private static final String CLASS_NAME = "ImageStream";
	
	private static final int BUFFER_SIZE = 1024 * 1024;
	private static final int NETWORK_TIMEOUT_TIME = 20; // seconds
	/**
	 * Returned by read instead of a size when the destination lacks space. It is kept apart from
	 * 0, which means failure.
	 */
	public static final int NOT_ENOUGH_SPACE_NUMBER = -247247247;
	
    /**
     * Performs one chunk write on the executor thread; result tells the waiting caller whether the
     * write threw an IOException.
     */
    private static class PacketSender implements Runnable {
    	boolean result = true;
    	int read;
    	byte[] buf;
    	D2DOutputStream out;
    	
    	public PacketSender(int _read, byte[] _buf, D2DOutputStream _out){
    		read = _read;
    		buf = _buf;
    		out = _out;
    	}
    	
    	@Override
    	public void run() {
    		try {
				out.write(buf, 0, read);
				result = true;
    		} catch (IOException e) {
    			result = false;
    		}
    	}
    }
    
    /**
     * Performs one read on the executor thread. result keeps -1 when the read throws, so to read
     * an IOException looks like the end of the stream.
     */
    private static class PacketReceiver implements Runnable {
    	int result = -1;
    	int count;
    	byte[] buf;
    	D2DInputStream in;
    	
    	public PacketReceiver(int _count, 
    			byte[] _buf, D2DInputStream _in){
    		in = _in;
    		count = _count;
    		buf = _buf;
    	}
    	
    	@Override
    	public void run() {
    		try {
				result = in.read(buf, 0, count);
    		} catch (IOException e) {
    		}
    	}
    }
	
	/**
	 * Sends f as a length followed by its bytes and returns the number of bytes sent. It returns 0
	 * when anything fails or when the bytes sent differ from f.length(). Before each chunk it asks
	 * callerCheckSyncPossible; a null callback or a false answer stops the transfer at once.
	 */
	public synchronized static long write(File f, D2DOutputStream out, Callable<Boolean> callerCheckSyncPossible
		, ImageStreamListener listener) {
		long size = 0;
		
		// A null file still sends a zero length, so the receiver sees an empty transfer.
		if(f == null)
		{
			try {
				out.writeLong(0);
			} catch (IOException e) {
				Logger.debug( CLASS_NAME, "write", "out.writeLong(0) error");
				e.printStackTrace();
			}
		}
		else {
			ExecutorService executor = Executors.newFixedThreadPool(1);
			DataInputStream dis = null;
			
			try {
		        dis = new DataInputStream(new FileInputStream(f));
	            out.writeLong(f.length());
	            
	            byte[] buf = new byte[BUFFER_SIZE];
	            int read = -1;

	            while( (read = dis.read( buf )) > -1 ){
	            	if(callerCheckSyncPossible != null
	            			&& (callerCheckSyncPossible.call()).booleanValue() == true)
	            	{
	            		// The same buffer is handed to the worker; it is not refilled until get
	            		// below returns.
	            		PacketSender thSend = new PacketSender(read, buf, out);
	            		Future<?> result = executor.submit(thSend);
	            		// Waits for the write. A timeout or a worker error throws here and is
	            		// caught below, which gives 0.
	            		result.get(NETWORK_TIMEOUT_TIME, TimeUnit.SECONDS);
	            		
	            		if(thSend.result)
	            		{
		            		if(listener != null)
		            		{
		            			listener.onDataReadWrite(read);
		            		}
		            		// Example: a 2.5 MiB file goes out as 1 MiB, 1 MiB and 0.5 MiB, and
		            		// size reaches f.length().
		            		size += read;
		            		
		            		Logger.debug(CLASS_NAME, "write", "Image Writing] fileSize: " + size + ", Thread Sleep Time: " + D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME + " sec.");
		            		
		            		// sleep intentionally
		        			Thread.sleep(D2DUtil.THREAD_IMAGE_WRITE_SLEEP_TIME);
	            		}
	            		else
            			{
	            			Logger.debug( CLASS_NAME, "write", "out.write error (network close)");
                			size = 0; 
		        			break;
            			}
	            	}
	            	else
	            	{
	            		size = 0;
	            		break;
	            	}
		        }

	            dis.close();
	            Logger.debug( CLASS_NAME, "write", "read: Success] code: "+read );
	            
	            // If the bytes sent differ from the length header, for example because the file
	            // changed while being read, the result is 0. An empty file also returns 0.
	            if(size != f.length())
	            	size = 0;
	            
	        } catch ( IOException e ) {
	            e.printStackTrace();
	            size = 0;
	        } catch ( Exception e ) {
	            e.printStackTrace();
	            size = 0;
	        } finally {
	        	 if(dis != null) {
	        		 try { dis.close(); } catch (IOException e) { }
	        	 }
	        	 Logger.debug( CLASS_NAME, "write", "finally shutdown()" );
	        	 // Gives a worker still blocked on the stream up to one second before the method
	        	 // returns.
	        	 executor.shutdown();
	        	 try {
				 executor.awaitTermination(1, TimeUnit.SECONDS);
	        	 } catch (InterruptedException e) {
	        		 Logger.debug( CLASS_NAME, "write", "failed executor awaitTermination" );
	        		 executor.shutdownNow();
				 }
	         }
		}

		return size;
	}

    /**
     * Receives one file sent by write into path f and returns its length, 0 on failure, or
     * NOT_ENOUGH_SPACE_NUMBER. If f already exists with exactly the announced length, the incoming
     * bytes are read and discarded, and the length is returned without touching the file.
     */
    public synchronized static long read(String f, D2DInputStream in, Callable<Boolean> callerCheckSyncPossible, ImageStreamListener listener) {
        OutputStream os = null;
        DataOutputStream dos = null;
        long fileLength = 0;
        File file = null;
        byte[] buffer = new byte[BUFFER_SIZE];
        boolean isSDCard = false;
        boolean isNotEnoughSpace = false;
        ExecutorService executor = Executors.newFixedThreadPool(1);

	try {
            long length = in.readLong();
            Logger.debug(CLASS_NAME, "read", "length: " + length);
            
            if(f != null) {
            	File localFile = new File(f);
            	Logger.debug(CLASS_NAME, "read", "file size: " + localFile.length());
            	if(!localFile.exists() || localFile.length() != length) {
            		// New data goes to f plus the .d2dtemp suffix and replaces f only after a
            		// complete transfer.
            		file = new File(f+".d2dtemp");
            	}
            }
            
            if(file != null) {
	        	try{
	        		os = new FileOutputStream(file);
	                dos = new DataOutputStream(os);
				}catch (FileNotFoundException e){
					isSDCard = true;
					try {
						file = new File(f);
						if(file.exists()) {
		        			os = SDCardHelper.getInstance().openWritableFileStream(f);
		                	dos = new DataOutputStream(os);
			        	}
			        	else {
		        			os = SDCardHelper.getInstance().getWritableFileStream(f);
		        			dos = new DataOutputStream(os);
			        	}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
				}
            }
        	
        	if(file != null) {
        		long usableSpace = file.getUsableSpace();
        		
        		if(isSDCard) {
        			String tempStateSD = Environment.getExternalStorageState();
    				
    				if(tempStateSD.equals(Environment.MEDIA_MOUNTED)){
    					File tempFile = new File(SDCardHelper.getInstance().getSdCardPath());
    					StatFs stat = new StatFs(tempFile.getPath());
    					long blockSize = stat.getBlockSize();
    					usableSpace = stat.getAvailableBlocks() * blockSize;
    				}
    				else {
    					usableSpace = 0;
    				}
        		}
        		
        		// At least 100 MiB must remain after the transfer. With 1 GiB free and 950 MiB
        		// incoming, only 74 MiB would be left, so the output is closed. A usable space of
        		// 0 skips this check.
        		if(usableSpace > 0 && usableSpace - length <= 100*1024*1024) 
        		{
            		Logger.debug(CLASS_NAME, "read", "usableSpace: " + usableSpace);
            		Logger.debug(CLASS_NAME, "read", "usableSpace - length: " + (usableSpace - length));
            		
            		if(dos != null) {
            			try { dos.close(); } catch (IOException e) { }
            			dos = null;
            		}
            		
            		// The loop below still reads every incoming byte, only without writing it.
            		isNotEnoughSpace = true;
            	}
        	}
        	
        	int len = 0;
        	int mCount = 0;
            fileLength = length;
        	
        	while ( length > 0 && len != -1 ){
        		// Never asks for more than the bytes still announced, so bytes after this file are
        		// not consumed.
        		PacketReceiver thReceive = new PacketReceiver((int) Math.min(BUFFER_SIZE, length), buffer, in);
        		Future<?> result = executor.submit(thReceive);
        		result.get(NETWORK_TIMEOUT_TIME, TimeUnit.SECONDS);
        		len = thReceive.result;
        		
        		if(len != -1)
        		{
            		if(listener != null)
            		{
            			listener.onDataReadWrite(len);
            		}
            		if(dos != null)
            			dos.write( buffer, 0, len );
            		
            		length -= len;
            		mCount += len;
        		}
        		
        		// The callback is asked only after more than 1 MiB has arrived since the last
        		// check, which takes at least two reads. A false answer ends the loop as if the
        		// stream had ended; a null callback never stops it.
        		if(mCount > BUFFER_SIZE) {
        			mCount = 0;
        			if(callerCheckSyncPossible != null
		            			&& (callerCheckSyncPossible.call()).booleanValue() == false)
        			{
        				len = -1;
        			}	
        		}
        		
            	Logger.debug( CLASS_NAME, "read", "filepath: " + f + ", size remaining: " + length);
        	}
        	// Stopping early, whether by end of stream, a read error or the callback, discards the
        	// length.
        	if ( length > 0 || len == -1 ){
                fileLength = 0;
            }
        	
            if(dos != null)
            	dos.close();
            // Overrides any result, success included, so the caller can tell a lack of space from
            // other failures.
            if(isNotEnoughSpace) {
            	fileLength = NOT_ENOUGH_SPACE_NUMBER;
            }
            
            // Only the temporary-file path needs a rename. If no temporary file exists because f
            // already matched, nothing is renamed and the length stands.
            if(fileLength > 0 && !isSDCard) {
            	File fileTemp = new File(f+".d2dtemp");
            	
            	if(fileTemp.exists()) {
            		File fileDest = new File(f);
            		if(!fileTemp.renameTo(fileDest)) 
            			fileLength = 0;
            	}
            	
            }
            
        } catch ( IOException e ) {
            e.printStackTrace();
            fileLength = 0;
        } catch ( Exception e ) {
            e.printStackTrace();
            fileLength = 0;
        } finally {
        	 if(dos != null) {
        		 try { dos.close(); } catch (IOException e) { }
        	 }
        	 Logger.debug( CLASS_NAME, "read", "finally shutdown()" );
        	 executor.shutdown();
        	 try {
			 executor.awaitTermination(1, TimeUnit.SECONDS);
        	 } catch (InterruptedException e) {
        		 Logger.debug( CLASS_NAME, "read", "failed executor awaitTermination" );
        		 executor.shutdownNow();
			 }
         }
        
        // A failed SD card write removes the partly written destination, since it was written in
        // place.
        if(fileLength == 0 && isSDCard) {
			SDCardHelper.getInstance().deleteFile(f);
		}
        
        return fileLength;    
    }
    
    public interface ImageStreamListener {
        public void onDataReadWrite(long size);
    }
}
