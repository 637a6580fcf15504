package com.nortetix.swing;

import java.awt.EventQueue;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A BoundedRangeModel that allows a JProgressBar to track the read progress of an
 * InputStream. Note: Due to limitations of the BoundedRangeModel class, the
 * range will be scaled, if necessary, so that it fits in an int.
 */
public final class InputStreamRangeModel extends FilterInputStream implements BoundedRangeModel
{
	private static final Logger log = Logger.getLogger(InputStreamRangeModel.class.getName());
	private EventListenerList changeListeners;	// of ChangeListener
	private boolean valueIsAdjusting;
	private int extent;
	private int maximum;
	private long position;
	private int nextUpdate;
	private int zoomFactor;		// bytes per unit of the range, so that the range fits in an int

	/**
	 * Create a new InputStreamRangeModel, and determine the maximum byte range
	 * using the result of InputStream.available().
	 */
	public InputStreamRangeModel(InputStream in) throws IOException
	{
		this(in, in.available());
	}
	
	/**
	 * Create a new InputStreamRangeModel, using the specified maximum byte range
	 * value. A ChangeEvent will be fired each time another extent (by default
	 * a 100th of the range) has been read or skipped.
	 */
	public InputStreamRangeModel(InputStream in, long maxBytes) throws IOException
	{
		super(in);
		changeListeners = new EventListenerList();
		position = 0;
		
		if(maxBytes > Integer.MAX_VALUE)
		{
			// For example, 4,509,715,658 bytes / 2,147,483,647 = 2.1, rounded up to 3. The maximum
			// becomes 1,503,238,552.
			zoomFactor = (int) Math.ceil(maxBytes / (double) Integer.MAX_VALUE);
			maximum = (int) (maxBytes / zoomFactor);
		}
		else
		{
			zoomFactor = 1;
			maximum = (int) maxBytes;
		}

		// With a maximum under 100, extent is 0, so every read past the start fires an event.
		extent = maximum/100;
		nextUpdate = extent;		// redraw every 100th of the file size 
		
		log.finest("--> InputStreamRangeModel " + System.identityHashCode(this) + " was created");
	}
	
	/** Always returns 0. */
	public int getMinimum()
	{
		return 0;
	}

	/** Has no effect. */
	public void setMinimum(int newMinimum)
	{
		if (newMinimum != 0)
			ignoreMutation();
	}

	/** Return the maximum of the range, scaled by zoomFactor if necessary. */
	public synchronized int getMaximum()
	{
		return maximum;
	}

	/**
	 * Set the maximum value of this range. Use this method to adjust the range
	 * if the size of the stream is known to be changing while it is being read.
	 */
	public synchronized void setMaximum(int newMaximum)
	{
		maximum = newMaximum;
	}

	/**
	 * Get the running byte count of the stream, scaled by
	 * zoomFactor if necessary.
	 */
	public synchronized int getValue()
	{
		// Integer division, so each step of the value covers zoomFactor bytes.
		return (int) (position / zoomFactor);
	}

	/** Has no effect. */
	public void setValue(int newValue)
	{
		ignoreMutation();
	}

	/**
	 * Specify the valueIsAdjusting property. If false, the stream will
	 * report changes any time another extent has been read. If true,
	 * no events will fire. InputStreamRangeModel consumers should use
	 * this to avoid updating the UI if the user is adjusting a slider control.
	 */
	public synchronized void setValueIsAdjusting(boolean newValueIsAdjusting)
	{
		valueIsAdjusting = newValueIsAdjusting;
	}

	/** Returns the valueIsAdjusting property of this class. */
	public synchronized boolean getValueIsAdjusting()
	{
		return valueIsAdjusting;
	}

	/**
	 * Returns the current extent property of this class. Default value will
	 * be 1% of the maximum for this stream.
	 */
	public synchronized int getExtent()
	{
		return extent;
	}

	/**
	 * Set the range extent, the amount read between change notifications.
	 * It takes effect after the next pending notification.
	 */
	public synchronized void setExtent(int newExtent)
	{
		extent = newExtent;
	}

	/**
	 * A changeable model does not make much sense for input streams,
	 * so this method is ignored.
	 */
	public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting)
	{
		ignoreMutation();
	}

	/**
	 * Adds a ChangeListener that will receive events on the AWT event
	 * queue. ChangeEvents will be fired as the stream is read or skipped.
	 */
	public synchronized void addChangeListener(ChangeListener x)
	{
		changeListeners.add(ChangeListener.class, x);
	}

	/**
	 * Remove the specified ChangeListener.
	 */
	public synchronized void removeChangeListener(ChangeListener x)
	{
		changeListeners.remove(ChangeListener.class, x);
	}

	/** Pass read() to the stream, then reposition. */
	@Override
	public int read() throws IOException
	{
		int result = super.read();
		// EOF (-1) is not counted as a byte read.
		if (result != -1)
			reposition(1);
		return result;
	}

	/** Pass read() to the InputStream, then reposition.*/
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int result = super.read(b, off, len);
		if (result != -1)
			reposition(result);
		return result;
	}

	/** Pass skip() to the stream, then reposition. */
	@Override
	public long skip(long n) throws IOException
	{
		long result = super.skip(n);
		// skip may return 0. Progress then stays where it is.
		reposition(result);
		return result;
	}

	/** Mark/Reset not supported. */
	@Override
	public boolean markSupported()
	{
		// position only grows, so a reset could not rewind the reported progress.
		return false;
	}

	/** 
	 * Remove all listeners, then call super.close().
	 */
	@Override
	public void close() throws IOException
	{
		log.finest("<-- InputStreamRangeModel "+System.identityHashCode(this)+" was closed");

		//make a copy of the listener list before removing from it
		Object[] list = changeListeners.getListenerList();
		// Removal happens against a separate copy, so the array being walked does not change
		// underneath the loop.
		Object[] listenersToRemove = new Object[list.length];
		System.arraycopy(list, 0, listenersToRemove, 0, listenersToRemove.length);
		
		//remove all listeners
		for (int i = listenersToRemove.length - 2; i >= 0; i -= 2)
			changeListeners.remove((Class)listenersToRemove[i], (EventListener)listenersToRemove[i + 1]);

		super.close();
		
	}

	/**
	 * Increment the (running) total for this stream. Fire a 
	 * ChangeEvent on the event queue each time another extent
	 * has been passed.
	 */
	private void reposition(long increment)
	{
		position += increment;
		
		// While adjusting, nextUpdate is not advanced, so the first read after adjusting ends
		// fires at once.
		if (valueIsAdjusting || position / zoomFactor < nextUpdate)
			return;

		// At most one event fires per call, even if one large read passes several extents.
		nextUpdate += extent;

		if (changeListeners.getListenerCount() > 0)
		{
			// Listeners run on the AWT event thread, and the reading thread does not wait for
			// them.
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					ChangeEvent event = new ChangeEvent(InputStreamRangeModel.this);

					// The list is read when the event runs, so listeners added or removed in the
					// meantime are respected.
					Object[] array = changeListeners.getListenerList();
					for (int i = array.length - 2; i >= 0; i -= 2)
						if (array[i] == ChangeListener.class)
							((ChangeListener) array[i + 1]).stateChanged(event);
				}
			});
		}
	}

	private void ignoreMutation()
	{
		log.log(Level.WARNING, "Ignored attempt to modify InputStreamRangeModel");
	}

}
