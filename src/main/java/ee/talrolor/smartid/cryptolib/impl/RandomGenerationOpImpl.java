package ee.talrolor.smartid.cryptolib.impl;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import ee.talrolor.smartid.cryptolib.dto.CryptoRuntimeException;
import ee.talrolor.smartid.cryptolib.dto.Run;
import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.cryptolib.inter.RandomGenerationOp;
import ee.talrolor.smartid.cryptolib.util.Util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Runs the four FIPS 140-1 tests on 20000-bit samples and supplies the SecureRandom used by the
 * other operations.
 */
public final class RandomGenerationOpImpl implements RandomGenerationOp {

	/**
	 * Update runs with given consecutive run data.
	 * <p>
	 * If a run with the same value and length already exists, its count is incremented. Otherwise a new run is added.
	 * 
	 * @param runs
	 *            the runs to be updated
	 * @param binValue
	 *            the consecutive binary value
	 * @param count
	 *            the consecutive count
	 */
	private void addRun(HashMap<String, Run> runs, boolean binValue, long count) {
		// Runs are keyed by Run.getId(value, length), so there is one Run per value and length
		// pair, and its count is how often such a run occurred.
		Run run = runs.get(Run.getId(binValue, count));
		if (run != null) {
			run.incrementCount();
		} else {
			run = new Run(binValue, count, 1);
			runs.put(run.getId(), run);
		}
	}

	/**
	 * FIPS 140-1 poker test.
	 * <p>
	 * This test is based on chi-square test. It partitions input bits into m adjacent bits and divide them into 2^m disjoint blocks.
	 * <p>
	 * With the formula 5, the result value is not allowed to be smaller than 1.03 nor larger than 57.4
	 * <p>
	 * 
	 * @param bits
	 *            the input bits. Can't be null.
	 * @param m
	 *            parameter m. Must be at least 1
	 * @return result of chi-square test.
	 * @throws CryptoRuntimeException
	 *             when input parameter is invalid
	 */
	double pokerStatistic(boolean[] bits, int m) {
		if (bits == null) {
			throw new CryptoRuntimeException(100, "The parameter bits can't be null!");
		}
		if (m < 1) {
			throw new CryptoRuntimeException(118, "m (" + m + ") can't be smaller than 1!");
		}
		if (bits.length < m) {
			throw new CryptoRuntimeException(118,
					"Input bits size (" + bits.length + ") has to be bigger than m (" + m + ")!");
		}

		// k is the number of whole m-bit blocks. With 20000 bits and m = 4, k = 5000.
		double k = (int) Math.floor(bits.length / m);

		// If k is smaller than 5 * (2^m), result is not allowed to be used
		if (!(k >= 5 * Math.pow(2, m))) {
			throw new CryptoRuntimeException(120,
					"We are no fulfilling the requirement of k >= 5 * (2^m)");
		}

		String str = "";
		HashMap<String, Integer> nds = new HashMap<String, Integer>();
		// Counts how often each m-bit pattern occurs. Patterns that never appear are absent from
		// the map and add nothing to the sum.
		for (int i = 0; i < bits.length; i = i + m) {
			str = Util.createStringSequenceFromBooleanArray(bits, i, m, true);
			if (TextUtils.isEmpty(str)) {
				// if str is empty, we reached the end of the array
				break;
			}
			if (nds.containsKey(str)) {
				nds.put(str, (nds.get(str)).intValue() + 1);
			} else {
				nds.put(str, Integer.valueOf(1));
			}
		}

		double sum = 0;
		Iterator<String> itr = nds.keySet().iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			sum += Math.pow((nds.get(key)).intValue(), 2);
		}
		// X = (2^m / k) * sum(n_i^2) - k. With an ideal spread of k/16 per pattern for m = 4 and k
		// = 5000, the sum is 1562500 and X = 5000 - 5000 = 0.
		return ((Math.pow(2, m) / k) * sum) - k;
	}

	/**
	 * Utility method for calculating count of ones in a boolean array.
	 * 
	 * @param binArray
	 *            the array of bits to scan for count of ones. Can't be null.
	 * @return count of ones in binArray
	 * @throws CryptoRuntimeException
	 *             if input binArray is null
	 */
	int countOnes(boolean[] binArray) {
		if (binArray == null) {
			throw new CryptoRuntimeException(100, "The parameter bits can't be null!");
		}
		int count = 0;
		for (int i = 0; i < binArray.length; i++) {
			if (binArray[i] == true) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Defines a clone() method that always throws a {@link CloneNotSupportedException}.
	 * 
	 * @throws CloneNotSupportedException
	 *             is thrown every time this method is called
	 */
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Check whether given run count is in given range or not.
	 * <p>
	 * Does not take into account whether given run is for 1 or for 0
	 * 
	 * @param run
	 *            the {@link Run}
	 * @param min
	 *            minimum run count
	 * @param max
	 *            maximum run count
	 * @return true if {@link Run} exists and its count is in given range FALSE otherwise
	 */
	boolean isCountInRange(Run run, int min, int max) {
		if (run == null) {
			return false;
		}
		// Both bounds are exclusive, so a count equal to min or max is out of range.
		return ((run.getCount() > min) && (run.getCount() < max));
	}

	/**
	 * FIPS 140-1 runs test.
	 * 
	 * @param runs
	 *            the input runs from one bit array, can't be null
	 * @return true iff the runs passes the runs test, false otherwise.
	 * @throws CryptoRuntimeException
	 *             when input parameter is invalid
	 */
	boolean passesRunsTest(HashMap<String, Run> runs) {
		if (runs == null) {
			throw new CryptoRuntimeException(100, "The parameter runs can't be null!");
		}
		// An empty map, as from an empty array, fails rather than passes.
		if (runs.size() < 1) {
			return false;
		}

		// Each run length from 1 to 5 must fall in its interval separately for zeros and for ones.
		// A length with no run at all counts as out of range and fails the test.
		if ((isCountInRange(runs.get(Run.getId(false, 1)), 2267, 2733)) && (isCountInRange(runs.get(Run.getId(true, 1)), 2267, 2733))
				&& (isCountInRange(runs.get(Run.getId(false, 2)), 1079, 1421)) && (isCountInRange(runs.get(Run.getId(true, 2)), 1079, 1421))
				&& (isCountInRange(runs.get(Run.getId(false, 3)), 502, 748)) && (isCountInRange(runs.get(Run.getId(true, 3)), 502, 748))
				&& (isCountInRange(runs.get(Run.getId(false, 4)), 223, 402)) && (isCountInRange(runs.get(Run.getId(true, 4)), 223, 402))
				&& (isCountInRange(runs.get(Run.getId(false, 5)), 90, 223)) && (isCountInRange(runs.get(Run.getId(true, 5)), 90, 223))) {
			// calculate count for runs 6 and above
			long count0 = 0;
			long count1 = 0;

			Collection<Run> runCol = runs.values();
			Iterator<Run> itr = runCol.iterator();
			while (itr.hasNext()) {
				Run next = itr.next();
				// Runs of length 6 or more are pooled per bit value and must lie in the same open
				// interval, 90 to 223, as length 5.
				if ((next.getLength() >= 6) && (next.getType() == Run.TYPE_GAP)) {
					count0 += next.getCount();
				} else if ((next.getLength() >= 6) && (next.getType() == Run.TYPE_BLOCK)) {
					count1 += next.getCount();
				}
			}
			if ((count0 > 90) && (count1 > 90) && (count0 < 223) && (count1 < 223)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Generate given amount of random bits.
	 * <p>
	 * Generates a random array of bytes and converts those into booleans.
	 * 
	 * @param random
	 *            the given {@link SecureRandom}. Can't be null
	 * @param bitCount
	 *            the count of desired random bits. Must be bigger than 0
	 * @return random array of <code>boolean</code>
	 * @throws CryptoRuntimeException
	 *             when input parameter is invalid
	 */
	boolean[] generateBits(SecureRandom random, int bitCount) {
		if (random == null) {
			throw new CryptoRuntimeException(100, "The parameter SecureRandom can't be null!");
		}
		if (bitCount < 1) {
			throw new CryptoRuntimeException(118, "The parameter bitCount can't be smaller than 1!");
		}

		// Rounds up to whole bytes. 20000 bits need 2500 bytes, and 10 bits need 2 bytes with the
		// last 6 bits unused.
		int count = (int) Math.ceil(bitCount / 8d);
		byte[] buffer = new byte[count];
		random.nextBytes(buffer);

		boolean[] ret = new boolean[bitCount];
		int j = 0;
		for (int i = 0; i < buffer.length; i++) {
			for (int n = 0; n < 8; n++) {
				// Bits are taken least significant first within each byte.
				ret[j] = (buffer[i] & (1 << n)) != 0;
				j++;
				// Stops mid-byte when bitCount is not a multiple of 8, so ret is never written
				// past its end.
				if (j >= bitCount) {
					// return on the right size array
					return ret;
				}
			}
		}
		return ret;
	}

	/**
	 * Collect the runs of consecutive equal bits from given bit array.
	 * 
	 * @param binArray
	 *            the input binArray, can't be null
	 * @return the runs keyed by their id
	 * @throws CryptoRuntimeException
	 *             when input parameter is invalid
	 */
	HashMap<String, Run> computeRuns(boolean[] binArray) {
		if (binArray == null) {
			throw new CryptoRuntimeException(100, "The parameter bits can't be null!");
		}

		HashMap<String, Run> runs = new HashMap<String, Run>();
		if (binArray.length < 1) {
			return runs;
		}

		long count = 0;
		// The start value only matters for the first bit. If that bit is true, count is still 0
		// and no empty run is added.
		boolean lastBit = false;

		for (boolean tmp : binArray) {
			if (tmp == lastBit) {
				count++;
			} else {
				if (count > 0) {
					addRun(runs, lastBit, count);
				}
				lastBit = tmp;
				count = 1;
			}
		}
		// Flushes the final run, which the loop never closes. For false, false, true this gives a
		// false run of length 2 and a true run of length 1.
		if (count > 0) {
			addRun(runs, lastBit, count);
		}
		return runs;
	}

	@Override
	public byte[] generateRandomNonce() {
		SecureRandom random = getRandom();
		// 8 bytes gives a 64-bit nonce, drawn from a new SecureRandom on each call.
		int size = 8;
		byte[] nonce = new byte[size];
		random.nextBytes(nonce);
		return nonce;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressLint("TrulyRandom")
	public SecureRandom getRandom() {
		// Each call builds a fresh instance. Any failure to get SHA1PRNG becomes
		// CryptoRuntimeException 108 carrying the original stack trace.
		String androidSecureRandom = "SHA1PRNG";
		SecureRandom srand = null;
		try {
			srand = SecureRandom.getInstance(androidSecureRandom);
		} catch (NoSuchAlgorithmException e1) {
			CryptoRuntimeException cre = new CryptoRuntimeException(108, e1.getMessage());
			cre.setStackTrace(e1.getStackTrace());
			throw cre;
		} catch (Exception e1) {
			CryptoRuntimeException cre = new CryptoRuntimeException(108, e1.getMessage());
			cre.setStackTrace(e1.getStackTrace());
			throw cre;
		}
		if (srand == null) {
			throw new CryptoRuntimeException(108,
					"Failed to create a random number generator for " + androidSecureRandom);
		}
		return srand;
	}

	/**
	 * FIPS 140-1 long runs test.
	 * <p>
	 * This test goes through the input binArray and stops as soon as some consecutive bits are the same length or exceed 34.
	 * <p>
	 * 
	 * @param runs
	 *            the input runs from one bit array, can't be null
	 * @return TRUE when the result has passed. FALSE otherwise.
	 * @throws CryptoRuntimeException
	 *             when input parameter is invalid
	 */
	boolean passesLongRunsTest(HashMap<String, Run> runs) {
		if (runs == null) {
			throw new CryptoRuntimeException(100, "The parameter runs can't be null!");
		}
		if (runs.size() < 1) {
			return false;
		}

		Collection<Run> runCol = runs.values();
		Iterator<Run> itr = runCol.iterator();
		while (itr.hasNext()) {
			Run next = itr.next();
			// Any run of 34 or more equal bits, of either value, fails. Length 33 still passes.
			if (next.getLength() >= 34) {
				return false;
			}
		}
		return true;
	}

	@Override
	public TestResult[] testCSPRNGQuality(final int loopCount) {
		if (loopCount < 1) {
			throw new CryptoRuntimeException(118, "Parameter loopCount can't be smaller than 1!");
		}

		final int RANDOM_BITS_SIZE = 20000;

		// The index order is fixed: 0 monobit, 1 poker, 2 runs, 3 long runs. Each TestResult
		// tallies passes and failures over all loops.
		TestResult[] result = new TestResult[4];
		result[0] = new TestResult("FIPS 140-1 Monobit test");
		result[1] = new TestResult("FIPS 140-1 Poker test");
		result[2] = new TestResult("FIPS 140-1 Runs test");
		result[3] = new TestResult("FIPS 140-1 Long Runs test");

		// One generator serves all loops, so each loop draws fresh bits from the same stream.
		final SecureRandom random = getRandom();

		for (int i = 0; i < loopCount; i++) {
			// Checked once per loop, so a cancel takes effect between samples.
			// Thread.interrupted() also clears the flag.
			if (Thread.interrupted()) {
				throw new CryptoRuntimeException(121, "Execution was interrupted");
			}

			// generate 20 000 bits for each round
			boolean[] bits = generateBits(random, RANDOM_BITS_SIZE);

			// FIPS 140-1 monobit test, passes only if 9654 < count of ones < 10346
			int count1 = countOnes(bits);
			// Both bounds are exclusive and symmetric around the expected 10000 ones: 10000 - 346
			// and 10000 + 346.
			if ((9654 < count1) && (count1 < 10346)) {
				result[0].incrementSuccessCount();
			} else {
				result[0].incrementFailCount();
			}

			// FIPS 140-1 poker test
			double pVal = pokerStatistic(bits, 4);
			// m = 4 gives k = 5000, above the required 80. The statistic must lie strictly between
			// 1.03 and 57.4.
			if ((1.03 < pVal) && (pVal < 57.4)) {
				result[1].incrementSuccessCount();
			} else {
				result[1].incrementFailCount();
			}

			// compute runs test
			HashMap<String, Run> runs = computeRuns(bits);

			// The same runs map feeds both the runs test and the long runs test, so the bits are
			// scanned once.
			if (!passesRunsTest(runs)) {
				result[2].incrementFailCount();
			} else {
				result[2].incrementSuccessCount();
			}

			// Long runs test
			if (!passesLongRunsTest(runs)) {
				result[3].incrementFailCount();
			} else {
				result[3].incrementSuccessCount();
			}
		}

		return result;
	}
}
