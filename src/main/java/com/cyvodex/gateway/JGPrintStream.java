/*
 * Redirects PrintStream output per thread: a thread that has called register gets its own
 * StringBuffer in the static map, and the print, println, write, append and format overrides
 * called from that thread append their text there instead of writing to the wrapped stream.
 * Threads without an entry pass each call straight through to the wrapped PrintStream. A caller
 * registers, runs code that prints, checks wasWrittenTo, takes the text with getBufferContents
 * (which also resets the buffer), and finally calls unregister so that thread's output reaches the
 * wrapped stream again.
 */
package com.cyvodex.gateway;

import java.io.PrintStream;
import java.util.concurrent.ConcurrentHashMap;

class JGPrintStream extends PrintStream
{
	// Per-thread capture buffers keyed by thread id; threads without one write to the wrapped stream.
	public static ConcurrentHashMap<Long, StringBuffer> hmap = new ConcurrentHashMap<Long, StringBuffer>();

	/**
	 * Replaces any existing buffer for the current thread with an empty one, so registering twice
	 * discards text already captured.
	 */
	public void register() {
		Long threadNo = Thread.currentThread().getId();
		hmap.put(threadNo, new StringBuffer());
	}

	/**
	 * Returns null when the current thread has not registered; every override treats that null as
	 * the signal to pass the call through to the wrapped stream.
	 */
	public StringBuffer getOutBuffer() {

		Long threadNo = Thread.currentThread().getId();
		return hmap.get(threadNo);
	}

	/**
	 * Stores p as the underlying out stream; the overrides cast out back to PrintStream, which
	 * holds because this constructor only accepts a PrintStream.
	 */
	JGPrintStream(PrintStream p)
	{
		super(p);
	}

	/**
	 * Throws NullPointerException if the current thread is not registered, since the buffer is
	 * used without a null check.
	 */
	protected boolean wasWrittenTo()
	{
		StringBuffer outputBuffer = getOutBuffer();
		return outputBuffer.length() != 0;
	}

	/**
	 * Reads the text and then resets the buffer, so the thread stays registered with an empty
	 * buffer and a second call returns an empty string; an unregistered thread gets a
	 * NullPointerException here.
	 */
	protected String getBufferContents()
	{
		StringBuffer outputBuffer = getOutBuffer();
		String str = outputBuffer.toString();
		emptyBuffer();
		return str;
	}

	/**
	 * Removing and then re-registering leaves the current thread registered even if it was not
	 * registered before the call.
	 */
	protected void emptyBuffer()
	{
		Long threadNo = Thread.currentThread().getId();
		hmap.remove(threadNo);
		register();
	}

	@Override
	public void print(String s)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(s); return; }
		outputBuffer.append(s);
	}

	@Override
	public void println(String s)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(s); return; }
		outputBuffer.append(s);
		// Ends the line through this class's println(), so println("ok") captures "ok\r\n" rather
		// than using the platform line separator.
		println();
	}

	@Override
	public void print(boolean b)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(b); return; }
		outputBuffer.append(b);
	}

	@Override
	public void println(boolean b)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(b); return; }
		outputBuffer.append(b);
		println();
	}

	@Override
	public void print(char c)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(c); return; }
		outputBuffer.append(c);
	}

	@Override
	public void println(char c)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(c); return; }
		outputBuffer.append(c);
		println();
	}

	@Override
	public void print(char[] s) {
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(s); return; }
		outputBuffer.append(s);
	}

	@Override
	public void println(char[] s) {
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(s); return; }
		outputBuffer.append(s);
		println();
	}

	@Override
	public void print(double d)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(d); return; }
		outputBuffer.append(d);
	}

	@Override
	public void println(double d)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(d); return; }
		outputBuffer.append(d);
		println();
	}

	@Override
	public void print(float f)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(f); return; }
		outputBuffer.append(f);
	}

	@Override
	public void println(float f)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(f); return; }
		outputBuffer.append(f);
		println();
	}

	@Override
	public void print(int i)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(i); return; }
		outputBuffer.append(i);
	}

	@Override
	public void println(int i)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(i); return; }
		outputBuffer.append(i);
		println();
	}

	@Override
	public void print(long l)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(l); return; }
		outputBuffer.append(l);
	}

	@Override
	public void println(long l)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(l); return; }
		outputBuffer.append(l);
		println();
	}

	@Override
	public void print(Object obj)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).print(obj); return; }
		outputBuffer.append(obj);
	}

	@Override
	public void println(Object obj)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(obj); return; }
		outputBuffer.append(obj);
		println();
	}

	@Override
	public void println()
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).println(); return; }
		// Captured lines always end in "\r\n"; output from unregistered threads uses the wrapped
		// stream's own line separator.
		outputBuffer.append('\r'); outputBuffer.append('\n');
	}
	/**
	 * Once the entry is gone, getOutBuffer returns null and this thread's output goes to the
	 * wrapped stream again.
	 */
	public void unregister()
	{
		Long threadNo = Thread.currentThread().getId();
		hmap.remove(threadNo);
	}

	@Override
	public void write(byte[] buf, int off, int len)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).write(buf, off, len); return; }
		// Copies only the slice from off to off+len and decodes it with the platform default
		// charset.
		byte[] b = new byte[len];
		System.arraycopy(buf, off, b, 0, len);
		outputBuffer.append(new String(b));
	}

	@Override
	public void write(int b)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { ((PrintStream)out).write(b); return; }
		// Keeps only the low 8 bits of b, as PrintStream.write(int) does, then decodes that single
		// byte with the default charset.
		final byte[] ba = new byte[1];
		ba[0] = (byte)b;
		outputBuffer.append(new String(ba));
	}

	@Override
	public PrintStream append(char c)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { return ((PrintStream)out).append(c); }
		outputBuffer.append(c);
		return this;
	}

	@Override
	public PrintStream append(CharSequence csq)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { return ((PrintStream)out).append(csq); }
		outputBuffer.append(csq);
		return this;
	}

	@Override
	public PrintStream append(CharSequence csq, int start, int end)
	{
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { return ((PrintStream)out).append(csq, start, end); }
		outputBuffer.append(csq, start, end);
		return this;
	}

	@Override
	public boolean checkError() {
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { return ((PrintStream) out).checkError(); }
		// Appending to a StringBuffer cannot set an error flag, so a registered thread always sees
		// false.
		return false;
	}

	@Override
	public PrintStream format(java.util.Locale l, String format, Object ... args) {
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { return ((PrintStream)out).format(l, format, args); }

		// Formats with the given locale; the two-argument overload below uses String.format's
		// default locale.
		outputBuffer.append(String.format(l, format, args));
		return this;
	}

	@Override
	public PrintStream format(String format, Object ... args) {
		StringBuffer outputBuffer = getOutBuffer();
		if (outputBuffer == null) { return ((PrintStream)out).format(format, args); }

		outputBuffer.append(String.format(format, args));
		return this;
	}

	@Override
	public void close() {
		StringBuffer outputBuffer = getOutBuffer();
		// From a registered thread this does nothing, so capturing code cannot close the wrapped
		// stream that other threads still write to.
		if (outputBuffer == null) { ((PrintStream)out).close(); }
	}

	@Override
	public void flush() {
		StringBuffer outputBuffer = getOutBuffer();
		// Captured text is already in memory, so flushing from a registered thread has nothing to
		// do and the wrapped stream is left untouched.
		if (outputBuffer == null) { ((PrintStream)out).flush(); }
	}

}
