package mvx.util;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicInteger;

import mvx.runtime.FNDMessage;

/**
 * A simple hashtable that is logically split into partitions, each guarded by its own lock.
 * 
 */
public final class PHashTable extends Dictionary
{
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
	
	/**
	 * The hash is cached in each entry so that rehash can recompute bucket indexes without calling
	 * getHash again.
	 */
	private static final class Entry {  
		int hash;                      
		Object key;
		Object value;
		Entry next;              

		public Entry(int theHash, Object theKey, Object theValue) { 
		hash = theHash;
		key = theKey;
		value = theValue;
		}
	}

	/**
	 * Every field is read and written only while holding this partition's monitor.
	 */
	private static final class Partition {
		int capacity; // The number of buckets in this partition's table.
		int noOccupiedBuckets; // The number of buckets holding at least one entry.
		int threshold; // Limit at which the partition is rehashed.
		int size; //current total size of the partition
		Entry[] table;
		/**
		 * This is incremented once per rehash and never on put or remove.
		 */
		int modCount; // Number of times this partition rehashed
		int noCollisions; // The number of Entry objects pointing to another Entry object.
	}
	
	public static interface IComparator {
		boolean equals(Object obj1, Object obj2, Object[] params);
	}
	
	public static interface IHashCalc {
		int indexFor(int h, int tableLength, Object key);
		int getHash(Object key);
	}
	
	public static final class DefaultHashCalc implements IHashCalc {
	    /**
	     * h - (h << 7) equals h * -127; its sign bit is masked and the rest taken modulo the prime
	     * table length. For example, h = 1 and tableLength 7 give 2147483521 % 7 = 1.
	     */
	    public int indexFor(int h, int tableLength, Object key) {
	        return ((h - (h << 7)) & 0x7FFFFFFF) % tableLength;
	    }
	    public int getHash(Object key) {
	        // A null key fails here with a NullPointerException, so the default calculator never
	        // accepts null keys.
	        return key.hashCode();
	    }
	}	

	public static final int MAXIMUM_CAPACITY = 1 << 30;
	public static final float DEFAULT_LOAD_FACTOR = 0.75f;
	public static final int DEFAULT_INITIAL_CAPACITY = 7;
	public static final float GROWTHFACTOR = 2;
	/**
	 * This counter is shared across partitions, so it is changed atomically.
	 */
	private final AtomicInteger i_totalSize = new AtomicInteger();
	private byte i_noPartitions;
	private float i_loadFactor;
	private int i_initialCapacity;
	private Partition[] i_partitions;
	private IHashCalc i_tableHashCalculator; //Calculated hash code is used to calculate the bucket
	private IHashCalc i_partitionHashCalculator; //Hash code is used for determing which partition the mapping belongs too 
	/**
	 * Creates a hashtable which n logical partitions
	 * @param partitions - number of logical partitions
	 * @param initialCapacity - Initial number of buckets in each partition (rounded up to a prime)
	 * @param loadFactor - The loadfactor will be multiplied by the capacity of a partition in order  
	 * to calculate when to rehash that partition.
	 * @param partitionKeyGenerator - Calculates the hash code for a given key. This hash code 
	 * will be used to determine which partition this (key,value pair) should be stored in.
	 * @param tableHashCalculator - Generates the hash code when looking up a (key,value) mapping in a hashtable.
	 * @throws IllegalArgumentException if initialCapacity is negative or zero, loadFactor is zero, negative or NaN,
	 * or partitions is outside the byte range.
	 */
    public PHashTable(int partitions, int initialCapacity, float loadFactor, IHashCalc partitionKeyGenerator, IHashCalc tableHashCalculator) {
    	if (initialCapacity < 0) {
    		throw new IllegalArgumentException(FNDMessage.FND0001(initialCapacity));
    	}
    	
    	if (initialCapacity > MAXIMUM_CAPACITY) {
    		initialCapacity = MAXIMUM_CAPACITY;
    	}
        
    	// NaN needs its own test because every comparison with NaN is false.
    	if (loadFactor <= 0 || Float.isNaN(loadFactor)) {         
    		throw new IllegalArgumentException(FNDMessage.FND0002(loadFactor));
    	}
    	
    	// The zero-capacity case is only rejected here, because the first check lets 0 through.
    	if (initialCapacity <= 0 || loadFactor <= 0d) {
    		throw new IllegalArgumentException();
    	}

    	i_loadFactor = loadFactor;
    	// A null calculator falls back to DefaultHashCalc.
    	if (partitionKeyGenerator != null) {
    		i_partitionHashCalculator = partitionKeyGenerator;
    	} else {
    		i_partitionHashCalculator = new DefaultHashCalc();
    	}
		if (tableHashCalculator !=null) {
			i_tableHashCalculator = tableHashCalculator;
		} else {
			i_tableHashCalculator = new DefaultHashCalc();
		}
		// The partition count is stored as a byte, so it must fit in the byte range before the
		// cast below.
		if (partitions > Byte.MAX_VALUE || partitions < Byte.MIN_VALUE) {
			throw new IllegalArgumentException(FNDMessage.FND0003(Integer.toString(partitions),Byte.toString(Byte.MIN_VALUE),Byte.toString(Byte.MAX_VALUE)));
		}
		this.i_noPartitions = (byte) partitions;
		//Find the first prime number >= initialCapacity
		this.i_initialCapacity = PrimeFinder.getPrime(initialCapacity);
		this.i_partitions = new Partition[partitions];

		// Partitions are filled from the last index down to 0. Each one starts with its own table
		// of the same prime capacity.
		while (partitions > 0) {
			final Partition currentPartition = new Partition();
			currentPartition.table = new Entry[i_initialCapacity];
			currentPartition.capacity = i_initialCapacity;
			// The threshold is truncated toward zero. For example, 7 buckets at the default 0.75
			// give (int) 5.25 = 5, so the partition rehashes when an insert into an empty bucket
			// brings its size to 5.
			currentPartition.threshold = (int) (i_initialCapacity * i_loadFactor);
			this.i_partitions[--partitions] = currentPartition;
		}
	}

    public PHashTable(int partitions, int initialCapacity, float loadFactor) {
    	this(partitions, initialCapacity, loadFactor, null, null);
    }

    public PHashTable(int partitions, int initialCapacity) {
    	this(partitions, initialCapacity, DEFAULT_LOAD_FACTOR);
    }

    public PHashTable(int partitions) {
    	this(partitions, DEFAULT_INITIAL_CAPACITY);
    }

	public Object put(Object key, Object value) { 
		// Maps the entry to the appropiate partition
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		// The partition hash and the table hash can come from different calculators, so the
		// partition choice and the bucket choice are independent.
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);
		Partition currentPartition = i_partitions[partition];
		final Entry e1 = new Entry(tableHash, key, value);
		synchronized (currentPartition) {
			// The bucket index is computed inside the lock because rehash changes capacity. The
			// partition index above can be computed outside it because the number of partitions
			// never changes after construction.
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			final Entry e2 = currentPartition.table[table];

			// The new entry is always pushed onto the head of the bucket without looking for an
			// existing key, so putting the same key twice stores two entries. The return value is
			// always null.
			e1.next = e2;
			currentPartition.table[table] = e1;
			currentPartition.size++;

			if (e2 == null) {
				currentPartition.noOccupiedBuckets++;
				// The threshold is only checked when the entry lands in an empty bucket.
				if (currentPartition.size >= currentPartition.threshold) {
					rehash(currentPartition);
				}
			} else {
				currentPartition.noCollisions++;
			}
		}
		this.i_totalSize.incrementAndGet();
		return null;
	}
    
    /**
     * If the key doesn't exist the value will be added to the hashtable.
     * If the key already exist the value is replaced and the old value is returned.
     * @param key - The key is looked up in the hashtable. If it's  not found the value 
     * is added to the hashtable and the method returns null. 
     * @param value
     * @return The old value of none existed a null will be returned.
     */
	public Object replace(Object key, Object value) { 
		// Lookup the mapping under the partition's lock
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);
		Partition currentPartition = i_partitions[partition];
		Object valueReturn = null;
		synchronized (currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry curr;
			for (curr = currentPartition.table[table]; curr != null; curr = curr.next) {
				// A match needs both the cached hash and equals. The hash test skips equals for
				// most entries that only share the bucket.
				if (curr.hash==tableHash&&key.equals(curr.key)) { 
					// The hashvalue and the keys are the same -> override old mapping.
					valueReturn = curr.value;
					curr.value = value;
					break;
				}
			}
				// Reaching this point with valueReturn still null means no entry was found, so a
				// new head entry is added and the counters are updated.
				if (valueReturn==null) {
					final Entry newEntry = new Entry(tableHash, key, value);
					curr = currentPartition.table[table];
					if (curr!=null) { 
						newEntry.next = curr;
						currentPartition.noCollisions++;
					} else { 
						currentPartition.noOccupiedBuckets++;
					}
					currentPartition.table[table] = newEntry;
					//The key-value mapping didn't already exist add it to the hashtable.
					this.i_totalSize.incrementAndGet();
					currentPartition.size++;
					if (currentPartition.size >= currentPartition.threshold) {
						//The threshold was reached, so the partition is rehashed.
						rehash(currentPartition);
					}	
				}
			return valueReturn;
		}		
	}
	
	
	
    /**
     * If the key doesn't exist the value will be added to the hashtable.
     * If the key already exist the value is replaced and the old value is returned.
     * @param key - The key is looked up in the hashtable. If it's  not found the value 
     * is added to the hashtable and the method returns null. 
     * @param value
     * @return The old value of none existed a null will be returned.
     */
	public Object replace(Object key, Object value, IComparator comp, Object[] params) { 
		// Lookup the mapping under the partition's lock
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);
		Partition currentPartition = i_partitions[partition];
		Object valueReturn = null;
		synchronized (currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry curr;
			for (curr = currentPartition.table[table]; curr != null; curr = curr.next) {
				// The lookup key is not passed to the comparator. The key only picks the bucket
				// through its hash, so the comparator must match on the stored key, the stored
				// value and params alone.
				if ((curr.hash==tableHash)&&(comp.equals(curr.key,curr.value, params))) { 
					// The hashvalue and the keys are the same -> override old mapping.
					valueReturn = curr.value;
					curr.value = value;
					break;
				}
			}
				if (valueReturn==null) {
					final Entry newEntry = new Entry(tableHash, key, value);
					curr = currentPartition.table[table];
					if (curr!=null) { 
						newEntry.next = curr;
						currentPartition.noCollisions++;
					} else { 
						currentPartition.noOccupiedBuckets++;
					}
					currentPartition.table[table] = newEntry;
					//The key-value mapping didn't already exist add it to the hashtable.
					this.i_totalSize.incrementAndGet();
					currentPartition.size++;
					if (currentPartition.noOccupiedBuckets >= currentPartition.threshold) {
						//The threshold was reached, so the partition is rehashed.
						rehash(currentPartition);
					}	
				}
			return valueReturn;
		}		
	}
	
	

	/**
	 * The caller must hold this partition's lock. Entries are relinked into the new table rather
	 * than copied, and the order inside each bucket is reversed. The bucket and collision counts
	 * are rebuilt from scratch.
	 */
	private void rehash(Partition partition) {
		int noBuckets = 0;
		int noCollisions = 0;
		final Entry[] oldTable = partition.table;
			
		int newCapacity = PrimeFinder.getPrime((int) (partition.capacity * GROWTHFACTOR));
		//Find the first prime number >= capacity*GROWTHFACTOR
		final Entry[] newTable = new Entry[newCapacity];
		// Capacity is at least 1 because the constructor rejects an initialCapacity of zero, so
		// the do-while reads at least one slot.
		int i = partition.capacity;
		do {
			Entry old = oldTable[--i];
			while (old != null) {
				final Entry current = old;
				old = old.next;
				final int newHashIndex = this.i_tableHashCalculator.indexFor(current.hash, newCapacity, current.key);
				current.next = newTable[newHashIndex];
				if (current.next == null) {
					noBuckets++;
				} else {
					noCollisions++;
				}
				newTable[newHashIndex] = current;
			} 
		} while (i>0);
		partition.table = newTable;
		partition.noOccupiedBuckets = noBuckets;
		partition.noCollisions = noCollisions;
		partition.capacity = newCapacity;
		// The threshold is the new capacity times the load factor, truncated toward zero. For
		// example, 17 buckets at 0.75 give 12.
		partition.threshold = (int) (newCapacity * this.i_loadFactor);
		partition.modCount++;
	}
	
	public final Object get(byte[] key) {
		Object result = null;
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);
		Partition currentPartition = i_partitions[partition];
		synchronized (currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry e2;
		    for (e2 = currentPartition.table[table]; e2 != null; e2 = e2.next) {
			  // This cast assumes every entry in the bucket has a byte[] key. For content-equal
			  // arrays to meet here, the table hash calculator must hash the array contents,
			  // because an array's own hashCode is based on identity.
			  if ((e2.hash==tableHash)&&(compareByteArray((byte[]) e2.key,key))) {
			  	result = e2.value;
			  	break;
			  }
		   }		
		   return result;
		}
	}
	
    /**
     * This compares the arrays element by element. Arrays of different lengths never match, and
     * two empty arrays match.
     */
    private static final boolean compareByteArray(byte[] a1, byte[] a2) {
    	if (a1.length != a2.length) {
    		return false;
    	}
    	for (int i=0;i<a1.length;i++) {
    		if (a1[i] != a2[i]) {
    			return false;
    		}
    	}
    	return true;
    }
	
	public Object get(Object key) { 
		Object result = null;
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);

		Partition currentPartition = i_partitions[partition];
		synchronized (currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry e2;
		    for (e2 = currentPartition.table[table]; e2 != null; e2 = e2.next) {
			  if ((e2.hash==tableHash)&&key.equals(e2.key)) {
			  	result = e2.value;
			  	break;
			  }
		   }		
		   return result;
		}
	}

	public Object get(Object key, IComparator comp, Object[] params) { 
		Object result = null;
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);

		Partition currentPartition = i_partitions[partition];
		synchronized (currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry e2;
		    for (e2 = currentPartition.table[table]; e2 != null; e2 = e2.next) {
			  if ((e2.hash==tableHash)&&(comp.equals(e2.key, e2.value, params))) {
			  	result = e2.value;
			  	break;
			  }
		   }		
		   return result;
		}
	}

	public Enumeration elements() {
		return null;
	}

	public boolean isEmpty() {
		return (this.i_totalSize.get() ==0);
	}

	public Enumeration keys() {
		return null;
	}
	
	public int size() {
		return this.i_totalSize.get();
	}

	public Object remove(Object key) {
		Object result = null;
		Entry e1 = null;
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);

		final Partition currentPartition = i_partitions[partition];
		synchronized(currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry e2 = currentPartition.table[table];
		    while (e2!=null) {
			  // The previous node e1 is tracked so an entry in the middle of the chain can be
			  // unlinked.
			  if ((e2.hash!=tableHash)||(!key.equals(e2.key))) {
			  	e1 = e2;
			  	e2 = e2.next;
			  } else {
				  result = e2.value;
				  // The bucket only becomes empty when the head is removed and it had no
				  // successor.
				  if (e1 == null) {
					 currentPartition.table[table] = e2.next;
					 if (e2.next==null) {
					 	currentPartition.noOccupiedBuckets--;
					 }
				  } else {
					 e1.next = e2.next;
				  }
				  currentPartition.size--;
				  break;
			  }
		   }
		}
		// The table-wide size is only adjusted outside the partition lock, and only when a
		// non-null value was removed.
		if (result != null) {
			this.i_totalSize.decrementAndGet();
		}
		return result;
	}
	
	public Object remove(byte[] key) {
		Object result = null;
		Entry e1 = null;
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);

		final Partition currentPartition = i_partitions[partition];
		synchronized(currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry e2 = currentPartition.table[table];
		    while (e2!=null) {
			  // This has the same byte[] key precondition as get(byte[]).
			  if ((e2.hash!=tableHash)||(!compareByteArray((byte[])e2.key,key))) {
			  	e1 = e2;
			  	e2 = e2.next;
			  } else {
				  result = e2.value;
				  if (e1 == null) {
					 currentPartition.table[table] = e2.next;
					 if (e2.next==null) {
					 	currentPartition.noOccupiedBuckets--;
					 }
				  } else {
					 e1.next = e2.next;
				  }
				  currentPartition.size--;
				  break;
			  }
		   }
		}
		if (result != null) {
			this.i_totalSize.decrementAndGet();
		}
		return result;
	}

	public Object remove(Object key, IComparator comp, Object[] params) {
		Object result = null;
		Entry e1 = null;
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);

		final Partition currentPartition = i_partitions[partition];
		synchronized(currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry e2 = currentPartition.table[table];
		    while (e2!=null) {
			  // As in the comparator-based replace, only the stored key, the stored value and
			  // params decide the match.
			  if ((e2.hash!=tableHash)||(!comp.equals(e2.key, e2.value, params))) {
			  	e1 = e2;
			  	e2 = e2.next;
			  } else {
				  result = e2.value;
				  if (e1 == null) {
					 currentPartition.table[table] = e2.next;
					 if (e2.next==null) {
					 	currentPartition.noOccupiedBuckets--;
					 }
				  } else {
					 e1.next = e2.next;
				  }
				  currentPartition.size--;
				  break;
			  }
		   }
		}
		if (result != null) {
			this.i_totalSize.decrementAndGet();
		}
		return result;
	}

	public boolean containsKey(Object key) {
		final int tableHash = this.i_tableHashCalculator.getHash(key);
		final int partitionHash = this.i_partitionHashCalculator.getHash(key);
		final int partition = this.i_partitionHashCalculator.indexFor(partitionHash, i_noPartitions, key);

		Partition currentPartition = i_partitions[partition];
		synchronized (currentPartition) {
			final int table = this.i_tableHashCalculator.indexFor(tableHash, currentPartition.capacity, key);
			Entry e2;
		    for (e2 = currentPartition.table[table]; e2 != null; e2 = e2.next) {
			  if ((e2.hash==tableHash)&&key.equals(e2.key)) {
			  	return true;
			  }
		   }
		   return false;
		}
	}
}
