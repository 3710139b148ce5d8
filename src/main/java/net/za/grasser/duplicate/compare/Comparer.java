package net.za.grasser.duplicate.compare;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.za.grasser.duplicate.Configure;
import net.za.grasser.duplicate.file.DirectoryInfo;
import net.za.grasser.duplicate.file.DirectoryReader;
import net.za.grasser.duplicate.file.FingerprintFile;
import net.za.grasser.duplicate.file.Status;
import net.za.grasser.duplicate.fingerprint.AbstractFingerprint;
import net.za.grasser.duplicate.fingerprint.FingerprintFactory;
import net.za.grasser.duplicate.persist.CompareStatus;
import net.za.grasser.duplicate.persist.DatabaseFactory;
import net.za.grasser.duplicate.util.Strings;
import net.za.grasser.duplicate.util.res.Debug;

import org.apache.log4j.Logger;

/**
 * This class manages the files as they arrive from the DirectoryReaders. The comparison is done on the fingerprints
 * loaded for each file. The Comparison will try to match each file as it arrives. If no previous files
 * have been read, then the file will be added to the repository. If no matching files are found, then the same will happen.
 * If a similar file is found, then that will be reported to the observer (hence the implementation of observable.) Further,
 * the computed similarities are recorded in the database.
 */
public class Comparer extends Observable implements Observer, Runnable 
{
	//===================================================================================== STATIC
	static
	{
		// Configuration is loaded before the logger below is obtained.
		Configure.load();
	}
	
	/**
	 * Shared end marker for both queues. It is compared by identity, so a real file with the same
	 * path is never taken for it.
	 */
	static final FingerprintFile POISON = new FingerprintFile(Strings.QMARK, 0L, 0L, new DirectoryInfo(Strings.QMARK));
	
	static Logger log = Logger.getLogger(Comparer.class);
	/**
	 * A single instance, created lazily in a synchronized method.
	 */
	private static Comparer comparer = null;
	
	public synchronized static Comparer getInstance()
	{
		if(comparer == null)
		{
			comparer = new Comparer();
		}
		
		return comparer;
	}
	
	//==================================================================================== CLASS
	//======================================================================= Member Variables
	private final List<FingerprintFile> files = new ArrayList<FingerprintFile>();
	private final LinkedBlockingQueue<FingerprintFile> processQueue = new LinkedBlockingQueue<FingerprintFile>();
	private final LinkedBlockingQueue<FingerprintFile> compareQueue = new LinkedBlockingQueue<FingerprintFile>();
	private final List<DirectoryReader> readers = new ArrayList<DirectoryReader>();
	private CompareWorker[] workers = null; 
	
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock readLock = rwl.readLock();
	private final Lock writeLock = rwl.writeLock();
	
	private AtomicBoolean running = new AtomicBoolean(false);
	private AtomicBoolean process = new AtomicBoolean(true);
	
	//======================================================================= Member Constructor
	private Comparer()
	{
		// One worker more than the reported processors, so 4 processors give 5 workers.
		int cpus = Runtime.getRuntime().availableProcessors() + 1;
		
		if(log.isDebugEnabled())
		{
			List<Object> replace = new ArrayList<Object>();
			replace.add(new Integer(cpus));
			log.debug(Debug.getString(Comparer.class, 1, replace)); // using SMP size of {0,number}
		}
		
		workers = new CompareWorker[cpus];
		
		for(int i = 0; i < workers.length; i++)
		{
			workers[i] = new CompareWorker(this, i + 1);
			workers[i].addObserver(this);
		}
	}
	//=================================================================================== MAIN LOGIC
	public void start()
	{
		for(CompareWorker cmp : workers)
		{
			cmp.start();
		}
		
		// A second start sets process again but starts no second comparer thread while one is
		// running.
		process.set(true);
		if(!running.get())
		{
			running.set(true);
			
			Thread t = new Thread(this, Comparer.class.getSimpleName());
			t.setDaemon(true);
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	
	/**
	 * Add the processed file to the private list. The caller must hold the read lock, which is released here.
	 * @param pFile FingerprintFile to add to internal storage.
	 */
	private void addFile(FingerprintFile pFile)
	{
		// MAYBE If the list does contain this file multiple times, then priority must be computed and lower priority removed.
		
		readLock.unlock();
		writeLock.lock();
		try
		{
			files.add(pFile);
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	public void addReader(DirectoryReader pDr)
	{
		pDr.addObserver(this);
		synchronized(readers)
		{
			readers.add(pDr);
		}
	}
	
	public List<FingerprintFile> getDuplicates()
	{
		ArrayList<FingerprintFile> al = new ArrayList<FingerprintFile>();
		readLock.lock();
		try
		{
			for(FingerprintFile ff : files)
			{
				if(ff.getDuplicates() != null)
				{
					if(!ff.getDuplicates().isEmpty())
					{
						al.add(ff);
					}
				}
			}
		}
		finally
		{
			readLock.unlock();
		}
		
		return al;
	}
	
	/**
	 * Returns the live list with the read lock still held. The caller must release it through
	 * stoppedReading or addFile. Writers in removeFile, moveFileUp and clear block until then.
	 */
	public final List<FingerprintFile> getFiles()
	{
		readLock.lock();
		
		return files;
	}
	
	public List<FingerprintFile> getProblems()
	{
		ArrayList<FingerprintFile> al = new ArrayList<FingerprintFile>();
		readLock.lock();
		try
		{
			for(FingerprintFile ff : files)
			{
				if(ff.getStatus() != Status.FILE_OK)
				{
					al.add(ff);
				}
			}
		}
		finally
		{
			readLock.unlock();
		}
		
		return al;
	}
	
	/**
	 * Return the oldest item in the internal queue, waiting until one arrives.
	 * @return the oldest item in the queue, or POISON if waiting failed.
	 */
	FingerprintFile removeFirst()
	{
		try
		{
			FingerprintFile ff = processQueue.take();
			
			if(log.isDebugEnabled() && ff != null)
			{
				List<String> replace = new ArrayList<String>();
				replace.add(ff.getPath());
				log.debug(Debug.getString(Comparer.class, 2, replace)); // took FileFingerprint "{0,file}"
			}
			
			return ff;
		}
		catch(NullPointerException npe)
		{
			log.warn(Debug.getString(Comparer.class, 15), npe); // trying to handle item that was null
		}
		catch(InterruptedException ie)
		{
			log.warn(Debug.getString(Comparer.class, 13), ie); // streaming waiting for FileFingerprint to arrive not functioning properly
		}
		
		return POISON;
	}

	
	/**
	 * Removes a file from the collection it is in. Its duplicates are moved up into that collection.
	 * @param pFile File to remove from the collection.
	 */
	public void removeFile(FingerprintFile pFile)
	{
		writeLock.lock();
		try
		{
			List<FingerprintFile> dups = pFile.getDuplicates();
			List<FingerprintFile> parent = null;
			FingerprintFile top = null;
			
			if(files.contains(pFile))
			{
				parent = files;
			}
			else
			{
				top = pFile.getCompared();
				parent = top.getDuplicates();
			}
			
			if(dups != null)
			{
				for(FingerprintFile lFile : dups)
				{
					lFile.setCompared(top);
				}
				
				parent.addAll(dups);
				dups.clear();
			}
			
			parent.remove(pFile);
		}
		finally
		{
			writeLock.unlock();
		}
	}
	
	/**
	 * Promotes a duplicate one level, from its parent to its grandparent, or to files when the
	 * parent has no parent. A file already in files is left as it is.
	 */
	public void moveFileUp(FingerprintFile pFile)
	{
		writeLock.lock();
		try
		{
			if(files.contains(pFile) == false)
			{
				FingerprintFile parent = pFile.getCompared();
				FingerprintFile grandparent = parent.getCompared();
				
				parent.getDuplicates().remove(pFile);
				
				if(grandparent == null)
				{
					files.add(pFile);
					pFile.setCompared(null);
				}
				else
				{
					grandparent.addDuplicate(pFile);
					pFile.setCompared(grandparent);
				}
			}
		}
		finally
		{
			writeLock.unlock();
		}
		
	}
	
	/**
	 * Releases the read lock taken by getFiles. Calling it without a matching getFiles throws
	 * IllegalMonitorStateException.
	 */
	public void stoppedReading()
	{
		readLock.unlock();
	}
	
	//================================================ COMPARATOR IMPLEMENTATION
	/* (non-Javadoc)
	 * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
	 */
	@Override
	public void update(Observable o, Object arg) 
	{
		if(running.get() && process.get())
		{
			if(arg instanceof FingerprintFile)
			{
				try
				{
					// Fingerprints are loaded on the notifying reader's thread before the file is
					// queued. If loading throws, the file is logged and never queued.
					FingerprintFactory.loadFingerprints((FingerprintFile)arg);
					processQueue.add((FingerprintFile) arg);
				}
				catch(Exception e)
				{
					log.error(Debug.getString(Comparer.class, 3), e); // portion of streams closed
				}
			}
			else if(arg instanceof String)
			{
				// A String from a worker is only logged. Only a String from a reader changes the
				// reader list.
				if(o instanceof CompareWorker)
				{
					// only logged
					String str = (String)arg;
	
					if(str.equals("stop")) 
					{
						if(log.isDebugEnabled())
						{
							log.debug(Debug.getString(Comparer.class, 4)); // comparison task finished
						}
					}
					
					return;
				}
				else
				{
					String str = (String)arg;
					
					if(str.equals("stop"))
					{
						// tell the workers to stop once all readers have stopped.
						if(log.isDebugEnabled())
						{
							log.debug(Debug.getString(Comparer.class, 5)); // received that FileReader no processeing
						}
						
						synchronized(readers)
						{
							// When the last reader has stopped, exactly one POISON is queued per
							// worker, so each worker takes one and ends.
							readers.remove(o);
							if(readers.isEmpty())
							{
								for(int i = workers.length; i > 0; i--)
								{
									processQueue.add(POISON);
								}
							}
						}
					}
				}
			}
		}
	}
	
	public int getWorkerCount()
	{
		return workers.length;
	}
	
	public int getRunningWorkerCount()
	{
		int cnt = 0;
		
		for(int i = 0; i < workers.length; i++)
		{
			if(workers[i].isRunning())
			{
				cnt++;
			}
		}
		
		return cnt;
	}
	
	void checkIn(FingerprintFile ff)
	{
		try
		{
			compareQueue.put(ff);
			
			if(log.isDebugEnabled())
			{
				List<String> replace = new ArrayList<String>();
				replace.add(ff.getPath());
				log.debug(Debug.getString(Comparer.class, 6, replace)); // checked in {0,file} for processing
			}
		}
		catch(InterruptedException ie)
		{
			log.warn(Debug.getString(Comparer.class, 7), ie); // trying to checked in new FileFingerprint
		}
	}
	
	/**
	 * Will compare a FingerprintFile against a group of FingerprintFiles. 
	 * If match was found, then the first FingerprintFile is added to the file duplicates list on the second.
	 * If the status is neither FILE_OK nor FILE_SIGNATURE_MISMATCH then no comparison will happen.
	 * @param ffToCompare FingerprintFile that must be compared against the rest of the files.
	 * @param pFiles List of CompareFiles can contain other instances of duplicates or similar items.
	 * @return true if a similar file was found and observers were notified, false otherwise.
	 */
	private boolean compare(FingerprintFile ffToCompare, List<FingerprintFile> pFiles) 
	{
		boolean found = false;
		
		if(pFiles == null || pFiles.isEmpty())
		{
			if(log.isTraceEnabled())
			{
				log.trace(Debug.getString(Comparer.class, 8)); // no files to compare against
			}
			
			return false;
		}
		
		// Prints one dot per compared file as progress when info logging is off.
		if(!log.isInfoEnabled())
		{
			System.out.print('.');
		}
		
		// Any other status returns false without comparing, so the caller stores the file as a
		// new, unmatched entry.
		if(ffToCompare.getStatus() != Status.FILE_OK && ffToCompare.getStatus() != Status.FILE_SIGNATURE_MISMATCH)
		{
			return found;
		}
		
		for(FingerprintFile ffCompareTo : pFiles)
		{
			if(!process.get() || !running.get())
			{
				found = false;
				break;
			}
			
			// same key: this very file has already been seen.
			if(ffToCompare.getKey().equals(ffCompareTo.getKey()))
			{
				List<String> replace = new ArrayList<String>();
				replace.add(ffToCompare.getPath());
				log.warn(Debug.getString(Comparer.class, 9, replace)); // found duplicated file
				return true;
			}
			
			StringBuffer sb = new StringBuffer(100);
			List<CompareStatus> sims = DatabaseFactory.getDatabase().getSimilarity(ffToCompare, ffCompareTo);
			boolean inDb = false;
			
			if(sims != null && !sims.isEmpty())
			{
				boolean notDup = false;
				
				// A stored value of -1 skips this candidate entirely. A stored value of -2 stops
				// reading the stored results; inDb then tells whether the pair is compared afresh.
				for(CompareStatus stat : sims)
				{
					// -1 and -2 are special markers stored in place of a similarity
					if(stat.getSimilarity() == -1.0F)
					{
						notDup = true;
						break;
					}
					else if(stat.getSimilarity() == -2.0F)
					{
						break;
					}
					
					inDb = true;
					
					// The match is judged against the threshold of the first stored fingerprint.
					if(stat.getSimilarity() >= stat.getFingerprint1().getSimilarityThreshhold())
					{
						// The file is first matched against the candidate's own duplicates. It is
						// attached to the candidate only if none of those match, so each file ends
						// up under a single parent.
						if(!compare(ffToCompare, ffCompareTo.getDuplicates()))
						{
							ffToCompare.setSimilarity(stat.getSimilarity());
							ffCompareTo.addDuplicate(ffToCompare);
							
							generateInfo(ffToCompare);
							generateInfo(ffCompareTo);
						}
						
						setChanged();
						super.notifyObservers(ffCompareTo);

						found = true;
						break;
					}
				}
				
				if(notDup)
				{
					continue;
				}
				
				if(found)
				{
					break;
				}
				
			}
			
			if(!inDb)
			{
				List<CompareStatus> compared = new ArrayList<CompareStatus>();
				
				// Only fingerprint types present on both files are compared. Each comparison is
				// stored, including those below the threshold, so the database can answer the pair
				// next time.
				for(String key : ffToCompare.getFingerprints().keySet())
				{
					AbstractFingerprint afToCompare = ffToCompare.getFingerprints().get(key);
					AbstractFingerprint afCompareTo = ffCompareTo.getFingerprints().get(key);
					
					if(afToCompare == null || afCompareTo == null)
					{
						continue;
					}

					float sim = afToCompare.matches(afCompareTo);
					CompareStatus stat = new CompareStatus(afToCompare, afCompareTo);
					stat.setSimilarity(sim);
					compared.add(stat);
					
					if(log.isTraceEnabled())
					{
						sb.setLength(0);
						
						sb.append(ffToCompare.getName());
						sb.append(' ').append('~').append('(');
						sb.append(afToCompare.getClassName());
						sb.append(')').append('~').append(' ');
						sb.append(ffCompareTo.getName());
						sb.append(' ').append('-').append('>').append(' ');
						sb.append(sim);
						sb.append('%');
						
						log.trace(sb);
					}
					
					if((ffToCompare.getStatus() == Status.FILE_OK || ffToCompare.getStatus() == Status.FILE_SIGNATURE_MISMATCH) && sim >= afToCompare.getSimilarityThreshhold())
					{
						if(!compare(ffToCompare, ffCompareTo.getDuplicates()))
						{
							ffToCompare.setSimilarity(sim);
							ffCompareTo.addDuplicate(ffToCompare);
							
							generateInfo(ffToCompare);
							generateInfo(ffCompareTo);
						}
						
						setChanged();
						super.notifyObservers(ffCompareTo);

						found = true;
						break;
					}
				}
				
				// Stores the similarities computed so far. A match found part way through the loop
				// leaves the remaining fingerprint types unstored.
				DatabaseFactory.getDatabase().putSimilarity(compared);
			}
			
			if(found)
			{
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Only fingerprints whose info types are missing from the stored info are asked for new info.
	 * The result is then written back.
	 */
	private void generateInfo(FingerprintFile ff)
	{
		if(ff.hasInfo() == false)
		{
			DatabaseFactory.getDatabase().getInfo(ff);
			Map<String, String> info = ff.getInfo();
			
			for(String k : ff.getFingerprints().keySet())
			{
				AbstractFingerprint af= ff.getFingerprints().get(k);
				
				for(String lType : af.getInfoTypes())
				{
					if(info.containsKey(lType) == false)
					{
						af.addInfo();
					}
				}
			}
			
			DatabaseFactory.getDatabase().putInfo(ff);
		}
		
	}
	
	//================================================= RUNNABLE IMPLEMENTATION
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() 
	{
		try
		{
			if(log.isDebugEnabled())
			{
				List<String> replace = new ArrayList<String>();
				replace.add(Comparer.class.getSimpleName());
				log.debug(Debug.getString(Comparer.class, 10, replace)); // thread started
			}
			
			// One POISON, or one null from an interrupted take, is counted per worker. With 5
			// workers the loop ends on the fifth such item and then notifies "stop".
			int working = workers.length;
			
			while(running.get())
			{
				FingerprintFile ff = null;
				
				try
				{
					ff = compareQueue.take();
				}
				catch(InterruptedException ie) { }
				
				// An interrupted take leaves ff null, so the interrupt is counted here the same
				// way as a POISON.
				if(ff != null && ff != POISON)
				{
					if(log.isDebugEnabled())
					{
						List<String> replace = new ArrayList<String>();
						replace.add(ff.getPath());
						log.debug(Debug.getString(Comparer.class, 11, replace)); // processing {0,file}
					}
	
					// getFiles takes the read lock and returns with it still held. Every path
					// after it must release it exactly once: stoppedReading on a match, addFile
					// otherwise.
					if(process.get())
					{
						// compare may recurse into duplicate lists and call generateInfo while the
						// read lock is held. Nothing reached from here may take the write lock.
						boolean result = compare(ff, getFiles());
						
						if(result)
						{
							// getFiles has taken a read lock on the files, release it.
							stoppedReading();
						}
						else
						{
							// no match: keep as a new file; this also releases the read lock
							addFile(ff);
						}
						
						setChanged();
						super.notifyObservers(new Integer(1));
					}
				}
				else
				{
					working--;
					
					if(working <= 0)
					{
						running.set(false);
						
						setChanged();
						super.notifyObservers("stop");
						break;
					}
				}
			}			
		}
		finally
		{
			running.set(false);
			process.set(false);
			
			if(log.isDebugEnabled())
			{
				List<String> replace = new ArrayList<String>();
				replace.add(Comparer.class.getSimpleName());
				log.debug(Debug.getString(Comparer.class, 12, replace)); // thread exiting
			}
		}
	}
	
	public void clear()
	{
		// stop runs first so no thread is still feeding the lists while they are cleared.
		try
		{
			stop();
			
			synchronized(readers)
			{
				for(DirectoryReader r : readers)
				{
					r.deleteObserver(this);
				}
				
				readers.clear();
			}
			
			writeLock.lock();
			try
			{
				files.clear();
			}
			finally
			{
				writeLock.unlock();
			}
	
			processQueue.clear();
			compareQueue.clear();
		}
		catch(Exception e)
		{
			log.error(Debug.getString(Comparer.class, 14), e); // streaming exiting
		}
	}
	
	/**
	 * The queue is cleared before the POISON items are added, so workers reach their end marker
	 * without first handling queued files. The method waits in 100 ms steps until run has ended.
	 */
	public void stop()
	{
		process.set(false);
		processQueue.clear();
		
		for(CompareWorker lComp : workers)
		{
			lComp.stop();
			processQueue.add(POISON);
		}
		
		for(DirectoryReader lReader : readers)
		{
			lReader.stop();
		}
		
		while(running.get())
		{
			try
			{
				TimeUnit.MILLISECONDS.sleep(100L);
			}
			catch(InterruptedException e)
			{
				// The interrupt flag is restored but the wait goes on, so stop still returns only
				// once running is false.
				Thread.currentThread().interrupt();
			}
		}		
	}
	
	public boolean isRunning()
	{
		return running.get();
	}
	

}
