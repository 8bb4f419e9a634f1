package ee.talrolor.smartid.tse;

import ee.talrolor.smartid.cryptolib.dto.TestResult;
import ee.talrolor.smartid.cryptolib.inter.KeyGenerationOp;
import ee.talrolor.smartid.cryptolib.inter.RandomGenerationOp;
import ee.talrolor.smartid.tse.dto.PRNGTestsFailedException;
import ee.talrolor.smartid.tse.inter.ListenerAccess;
import ee.talrolor.smartid.tse.inter.ResourceAccess;
import ee.talrolor.smartid.tse.inter.WallClock;
import ee.talrolor.smartid.tse.util.Log;
import ee.talrolor.smartid.tse.util.Util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages key generation in background threads
 */
final class KeyGenerationManager {

  private final ArrayList<String[]> generatedKeys = new ArrayList<>();

  private final Log log = Log.getInstance(this);

  private String operationId;

  private volatile int keyCount;

  private volatile int prngTestLoopCount;

  private volatile ExecutorService executor;

  private volatile long startTimeMillis;

  private volatile long endTimeMillis;

  private volatile TestResult[] testResults;

  private KeyGenerationWorkerListener workerListener;

  private ListenerAccess listenerAccess;

  private void shutdownExecutor() {
    if (executor == null) {
      return;
    }

    executor.shutdown();
    executor = null;
  }

  /**
   * Called from every worker thread. It collects key pairs and test results, and ends the
   * operation once. Any generation exception ends it at once, even while other key pairs are still
   * pending.
   */
  private void onGenerationResult(final WallClock clock,
                                  final ResourceAccess resourceAccess,
                                  String[] generatedKeyPair,
                                  Exception generationException,
                                  TestResult[] prngTestResults) {
    // Locking generatedKeys puts the workers in order. The inner lock on this makes the executor
    // check and the shutdown one step, so the finish callback runs at most once per executor.
    synchronized (generatedKeys) {
      // keep generated key pairs
      if (generatedKeyPair != null && generationException == null) {
        generatedKeys.add(generatedKeyPair);
        log.d("onGenerationResult, keys size: " + generatedKeys.size());

        // notify listener on key number progress
        listenerAccess.notifyUI(new Runnable() {
          @Override
          public void run() {
            if (workerListener != null) {
              workerListener.onGenerateKeysProgress(operationId, generatedKeys.size(), keyCount);
            }
          }
        });
      }

      // Only the first test results are kept; later ones are ignored.
      if (prngTestResults != null && testResults == null) {
        log.d("onGenerationResult, got test results: " + Arrays.toString(prngTestResults));
        testResults = prngTestResults;
      }

      synchronized (this) {
        // Example: keyCount 3 with tests on finishes only after 3 pairs and the test results. With
        // prngTestLoopCount 0, the third pair alone finishes it.
        if ((executor != null) &&

            // if we have at least the needed key pairs and we got test results or there were no tests
            // or if an error occurred in one of the threads we need to finish the operation
            (((generatedKeys.size() >= keyCount) && ((testResults != null) || (prngTestLoopCount < 1)))
                || (generationException != null))) {

          // did the CSPRNG test fail?
          if ((generationException == null) && !resourceAccess.getPRNGTestSuppressFailure() && Util.isOneOrMorePRNGTestsFailed(testResults)) {
            // A failed test turns success into failure unless the resource flag suppresses it. A
            // generation exception takes precedence over test results.
            String errorMessage = resourceAccess.getApplicationContext().getString(R.string.err_prng_tests_failed);
            generationException = new PRNGTestsFailedException(errorMessage, testResults);
          }

          notifyGenerationFinished(clock, generationException);

          // Clearing the executor makes results from still-running workers skip this block.
          shutdownExecutor();
        }
      }
    }
  }

  private void notifyGenerationFinished(final WallClock clock,
                                        final Exception exception) {
    // Duration is measured up to this point, not up to when the UI callback runs.
    endTimeMillis = clock.currentTimeMillis();

    listenerAccess.notifyUI(new Runnable() {
      @Override
      public void run() {
        if ((workerListener != null) && (exception != null)) {
          workerListener.onGenerateKeysFailed(operationId, exception);
        } else if (workerListener != null) {
          workerListener.onGenerateKeysSuccess(operationId, generatedKeys, endTimeMillis - startTimeMillis, testResults);
        }

        // Cleared after the callback, so progress updates from remaining workers are dropped.
        operationId = null;
        workerListener = null;
      }
    });
  }

  /**
   * Generate the requested keys. Async
   *
   * @param clock               clock for timing
   * @param operationId         unique operationId for callback
   * @param keyCount            number of keys to generate
   * @param keyLength           length of the key
   * @param exponent            key generation exponent
   * @param keyGenerationOp     worker for key generation
   * @param randomGenerationOp  worker for random test
   * @param listenerAccess      listener interface
   * @param resourceAccess      common functionality
   * @param workerListener      listener for generation worker
   */
  public void generateKeys(final String operationId,
                           final int keyCount,
                           final int keyLength,
                           final BigInteger exponent,
                           final KeyGenerationOp keyGenerationOp,
                           final RandomGenerationOp randomGenerationOp,
                           final WallClock clock,
                           final ListenerAccess listenerAccess,
                           final ResourceAccess resourceAccess,
                           final KeyGenerationWorkerListener workerListener) {
    this.operationId = operationId;
    this.workerListener = workerListener;
    // A negative count becomes 0, so the finish check in onGenerationResult can be met.
    this.keyCount = Math.max(keyCount, 0);
    startTimeMillis = clock.currentTimeMillis();

    prngTestLoopCount = resourceAccess.getPRNGTestLoopCount();
    this.listenerAccess = listenerAccess;

    // With nothing to generate or test, success is reported at once, with no executor and an empty
    // key list.
    if ((keyCount <= 0) && (prngTestLoopCount <= 0)) {
      notifyGenerationFinished(clock, null);
      return;
    }

    // create thread pool for worker threads, PRNG test also requires a thread; at most 4 workers
    final int workerCount = (int)Math.min((prngTestLoopCount > 0 ? 1 : 0) + keyCount,
                                          4.0);
    executor = Executors.newFixedThreadPool(workerCount);

    for (int i = 0; i < keyCount; ++i) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // generate this keypair
          String[] generatedKeyPair = null;
          Exception generationException = null;
          try {
            generatedKeyPair = keyGenerationOp.generatePQAndCreateKeyShare(keyLength, exponent);
          } catch (Exception e) {
            // Handed on instead of thrown, so the operation reports the failure.
            generationException = e;
          }

          // reacting to the new state in common method
          onGenerationResult(clock, resourceAccess, generatedKeyPair, generationException, null);
        }
      });
    }

    if (prngTestLoopCount > 0) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // The volatile field is read again when the task runs. At zero, nothing is reported.
          if (prngTestLoopCount < 1) {
            return;
          }

          TestResult[] prngTestResults;
          try {
            prngTestResults = randomGenerationOp.testCSPRNGQuality(prngTestLoopCount);
          } catch (Exception e) {
            log.e("generateKeys - run", e);
            // A thrown test still yields four results, so the finish condition can be met and the
            // failure check has entries to judge.
            prngTestResults = new TestResult[4]; // create a failed test results
            prngTestResults[0] = new TestResult("FIPS 140-1 Monobit test", 0, prngTestLoopCount);
            prngTestResults[1] = new TestResult("FIPS 140-1 Poker test", 0, prngTestLoopCount);
            prngTestResults[2] = new TestResult("FIPS 140-1 Runs test", 0, prngTestLoopCount);
            prngTestResults[3] = new TestResult("FIPS 140-1 Long Runs test", 0, prngTestLoopCount);
          }

          // reacting to the new state in common method
          onGenerationResult(clock, resourceAccess, null, null, prngTestResults);
        }
      });
    }

    log.d("generateKeys called, key count: " + keyCount + ", prngTestsLoopCount: " + prngTestLoopCount + ", worker count: " + workerCount);
  }

  /**
   * Listener for worker callbacks
   */
  public interface KeyGenerationWorkerListener {
    /**
     * Receives the manager's own list, not a copy.
     */
    void onGenerateKeysSuccess(String operationId,
                               ArrayList<String[]> generatedKeys,
                               long generationDurationMillis,
                               TestResult[] prngTestResults);

    void onGenerateKeysFailed(String operationId, Exception reason);

    /**
     * requiredKeyCount is the clamped keyCount.
     */
    void onGenerateKeysProgress(String operationId, int generatedKeyCount, int requiredKeyCount);
  }

}
