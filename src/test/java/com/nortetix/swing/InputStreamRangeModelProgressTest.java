/*
 * Checks that reading an InputStreamRangeModel to its end fills its range, fires change events
 * only at hundredths of the range, and scales a length beyond int down to fit.
 */
package com.nortetix.swing;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The model behind the progress demo and the upload progress bar. */
public class InputStreamRangeModelProgressTest
{
	private static int readAndCountEvents(long size) throws Exception
	{
		InputStreamRangeModel model = new InputStreamRangeModel(new InputStreamRangeModelTest.FakeInputStream(5, size), size);
		AtomicInteger events = new AtomicInteger();
		model.addChangeListener(e -> events.incrementAndGet());
		byte[] buffer = new byte[1000];
		while (model.read(buffer) != -1)
		{
		}
		assertEquals(model.getMaximum(), model.getValue());
		// events already queued reach the listeners; close() removes them
		EventQueue.invokeAndWait(() -> { });
		model.close();
		return events.get();
	}

	@Test
	public void readingFillsTheRangeAndFiresAnEventEachHundredth() throws Exception
	{
		// 100000 bytes at one event per hundredth, that is per 1000 bytes, gives 100 events.
		assertEquals(100, readAndCountEvents(100000));
	}

	@Test
	public void aRangeBeyondAnIntIsScaled() throws Exception
	{
		InputStreamRangeModel model = new InputStreamRangeModel(new InputStreamRangeModelTest.FakeInputStream(1, 4509715658L), 4509715658L);
		// 4509715658 / 2 still exceeds Integer.MAX_VALUE, so the range is divided by 3:
		// 1503238552.
		assertEquals(1503238552, model.getMaximum());
		model.read(new byte[3000]);
		// A full 3000-byte read counts as 3000 / 3 = 1000.
		assertEquals(1000, model.getValue());
	}
}
