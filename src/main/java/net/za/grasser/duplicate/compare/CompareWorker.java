package net.za.grasser.duplicate.compare;

import java.io.File;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.persist.DatabaseFactory;

/**
 * Takes the files that the Comparer queues, reads what the database holds for each, makes the
 * fingerprints still missing and checks the file in for comparison. Several workers run at once.
 * On taking Comparer.POISON a worker checks it in, tells its observers "stop" and ends.
 */
class CompareWorker extends Observable implements Runnable {
	private final Comparer comparer;
	private final int number;
	/**
	 * Set by start and cleared by stop and at the end of run. While it is false, queued files are
	 * taken and dropped.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);

	CompareWorker(Comparer pComparer, int pNumber) {
		this.comparer = pComparer;
		this.number = pNumber;
	}

	public void start() {
		if (!running.get()) {
			running.set(true);
			Thread t = new Thread(this, CompareWorker.class.getSimpleName() + ':' + number);
			// Daemon threads do not keep the program alive once the window's event loop has ended.
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}

	/**
	 * Only clears the running flag: the thread ends when it takes the POISON that Comparer.stop
	 * queues after calling this.
	 */
	public void stop() {
		running.set(false);
	}

	public boolean isRunning() {
		return running.get();
	}

	@Override
	public void run() {
		for (FingerprintFile ff = comparer.removeFirst(); ff != Comparer.POISON; ff = comparer.removeFirst()) {
			// After stop, files still queued are taken without being handled or checked in, until
			// the POISON arrives.
			if (running.get()) {
				handle(ff);
				comparer.checkIn(ff);
			}
		}
		// Cleared before the POISON is checked in, so that a start for the next scan, which may
		// follow the Comparer's "stop" at once, starts a new thread.
		running.set(false);
		comparer.checkIn(Comparer.POISON);
		setChanged();
		notifyObservers("stop");
	}

	private void handle(FingerprintFile ff) {
		// The stored id, status and fingerprints are filled in first, so only the fingerprints
		// still missing are made below.
		DatabaseFactory.getDatabase().get(ff);
		// FingerprintFactory sets no status for a file whose extension no format names.
		if (ff.getStatus() == Status.FILE_UNKNOWN) {
			File f = new File(ff.getPath());
			if (!f.exists()) {
				ff.setStatus(Status.FILE_MISSING);
			} else if (f.length() == 0) {
				ff.setStatus(Status.FILE_EMPTY);
			} else if (!f.canRead()) {
				ff.setStatus(Status.FILE_NOT_READABLE);
			} else {
				ff.setStatus(Status.FILE_OK);
			}
		}
		for (AbstractFingerprint af : ff.getFingerprints().values()) {
			// Called for its effect on the fingerprint; the value is not used here.
			af.getFingerprint();
		}
	}
}
