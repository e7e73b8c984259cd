/*
 * Wraps a native engine loaded through JNI: the constructor gets a handle, and each public method
 * passes it to a matching native function. That handle is the only Java-side state. Only
 * findSolution and dispose lock the object, so those two never overlap.
 */
package com.branora.jnivda;

public class XiangqiAI {
	/**
	 * Opaque value from jniInitialize that is passed back on every native call. dispose() sets it
	 * to 0, which the native calls take as no engine.
	 */
	private long handle; 
	
	static {
		// Runs once when the class is initialized, so every native method binds to this library;
		// if the library cannot be found, an error is thrown.
		System.loadLibrary("xqvda");
	}
	
	private native long jniInitialize();
	private native int jniFindSolution(long handle, float time, int depth);
	private native void jniDispose(long handle);
	private native void jniFromFen(long handle, String fenstr, int side);
	private native void jniSetStopSearch(long handle, boolean stop);
	private native boolean jniValidMove(long handle, int ms);
	private native int jniGetPlayer(long handle);
	private native boolean jniMakeMove(long handle, int ms);
	private native int jniGetRepeatStatus(long handle, int depth);
	private native void jniChangeSide(long handle);
	private native boolean jniIsMate(long handle);
	private native boolean jniChecked(long handle);
	private native int jniGetMoveCount(long handle);
	private native void jniUndo(long handle);
	private native String jniToFen(long handle);
	
	public XiangqiAI() {
		// The handle is set here, before any other method can use this object.
		handle = jniInitialize();
	}
	
	/**
	 * Holds the lock that dispose() takes, so the engine is not disposed under its own search.
	 */
	public final synchronized int findSolution(float time, int depth) {
		return jniFindSolution(handle, time, depth);
	}
	
	public final synchronized void dispose() {
		jniDispose(handle);
		// Cleared only after the native call, so jniDispose still receives the live handle.
		handle = 0;
	}
	
	public final void loadFen(String fenstr, int side) {
		jniFromFen(handle, fenstr, side);
	}
	
	/**
	 * Not synchronized, so another thread can call it while findSolution holds the lock.
	 */
	public final void setStopSearch(boolean stop) {
		jniSetStopSearch(handle, stop);
	}
	
	public final boolean isValidMove(int move) {
		return jniValidMove(handle, move);
	}
	
	public final int getPlayer() {
		return jniGetPlayer(handle);
	}
	
	public final boolean makeMove(int move) {
		return jniMakeMove(handle, move);
	}
	
	public final int getRepeatStatus(int depth) {
		return jniGetRepeatStatus(handle, depth);
	}
	
	public final void changeSide() {
		jniChangeSide(handle);
	}
	
	public final boolean isMate() {
		return jniIsMate(handle);
	}
	
	public final boolean isChecked() {
		return jniChecked(handle);
	}
	
	public final int getMoveCount() {
		return jniGetMoveCount(handle);
	}
	
	public final void undo() {
		jniUndo(handle);
	}
	
	public final String toFen() {
		return jniToFen(handle);
	}
}
