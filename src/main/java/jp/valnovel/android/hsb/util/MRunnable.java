/*
 * Binds a value at construction so that a Runnable run later receives it, typed, through mrun.
 */
package jp.valnovel.android.hsb.util;

/**
 * Runnable that carries one value and hands it to mrun when run.
 */
public abstract class MRunnable<T> implements Runnable {

	private T value;

	public MRunnable(T value) {
		this.value = value;
	}

	@Override
	public void run() {
		mrun(value);
	}

	public abstract void mrun(T value);
}
