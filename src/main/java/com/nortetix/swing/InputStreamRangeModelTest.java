/*
 * Swing demo that drives a JProgressBar from an InputStreamRangeModel. A button click disables the
 * button, wraps a FakeInputStream of about 4.5 GB in a model and installs that model on the bar.
 * It then starts readUrl on a new thread, which drains the stream in 64 KB reads, closes the model
 * and re-enables the button on the event thread. FakeInputStream yields a fixed number of bytes
 * and sleeps briefly once per chunk.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class InputStreamRangeModelTest
{
	static InputStreamRangeModel model;
	private static JButton button;
	
	public static void main(String[] args)
	{
		JFrame frame = new JFrame();
		frame.getContentPane().setLayout(new BorderLayout());
		final JProgressBar progressBar = new JProgressBar();
		button = new JButton("Download something big");
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				button.setEnabled(false);
				
				try
				{
					long bigsize = 4509715658L;	//larger than the int limit of 2147483647, so the model has to scale
					// With this size, zoomFactor = ceil(4509715658 / 2147483647) = 3 and maximum =
					// 4509715658 / 3 = 1503238552.
					model = new InputStreamRangeModel(new FakeInputStream(5000, bigsize), bigsize);
				}
				catch (IOException e1)
				{
					throw new RuntimeException(e1);
				}
				progressBar.setModel(model);
				new Thread(readUrl).start();
			}
		});
		frame.getContentPane().add(button, BorderLayout.NORTH);
		frame.getContentPane().add(progressBar, BorderLayout.SOUTH);
		frame.pack();
		frame.setVisible(true);
	}

	
	static Runnable readUrl = new Runnable()
	{
		public void run()
		{
			byte[] buffer = new byte[65536];
			try
			{
				try
				{
					while (model.read(buffer) != -1)
					{
					}
				}
				finally
				{
					model.close();
				}

				// The dialog and the button change must run on the event thread, because readUrl
				// runs on a worker thread.
				EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						JOptionPane.showMessageDialog(null, "Finished downloading");
						button.setEnabled(true);
					}
				});
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	};

	// this class is just for testing purposes
	static class FakeInputStream extends InputStream
	{
		int duration;			// milliseconds
		long bytesRemaining;	// total count from start to EOF
		long chunksize;			// # of bytes read between pauses
		long nextPause;
		
		public FakeInputStream(int milliseconds, long size)
		{
			duration = milliseconds;
			bytesRemaining = size;
			// Size divided by duration, for example 4509715658 / 5000 = 901943 bytes per 1 ms
			// sleep.
			chunksize = bytesRemaining / duration;
			nextPause = bytesRemaining - chunksize;
		}
		
		@Override
		public int read() throws IOException
		{
			// return -1=EOF if we are at end of file
			if (bytesRemaining <= 0)
				return -1;
			// determine if we will pause on this iteration
			if (bytesRemaining < nextPause) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				nextPause = bytesRemaining - chunksize;
			}

			bytesRemaining--;
			return 42;	// ascii '*'
		}
		@Override
		public int read(byte[] bytes) throws IOException
		{
			// The inherited InputStream version fills the array by calling the single-byte read
			// for each byte.
			return super.read(bytes);
		}

		@Override
		public int read(byte[] bytes, int offset, int length) throws IOException
		{
			return super.read(bytes, offset, length);
		}

		@Override
		public int available() throws IOException
		{
			// Clamped so that sizes above the int range do not wrap when cast.
			return (int) Math.min(bytesRemaining, Integer.MAX_VALUE);
		}
		
	}
	
}
