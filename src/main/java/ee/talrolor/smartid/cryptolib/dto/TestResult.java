/*
 * Counts the passes and failures of a named test. The counts are set once through the full
 * constructor or moved forward only by the two increment methods. isExecuted and isPassed derive
 * status from the counts, and equals and hashCode use the name and both counts, so a result's hash
 * changes whenever it is incremented.
 */
package ee.talrolor.smartid.cryptolib.dto;

import java.io.Serializable;

/**
 * The {@code TestResult} class encapsulates the result of a statistical test of a cryptographically secure
 * pseudo-random number generator (CSPRNG): the name of the test and the number of successful and failed attempts.
 */
public class TestResult implements Serializable {

  private static final long serialVersionUID = 6207962058206732058L;

  public static final String CSPRNG_QUALITY_TEST_MONOBIT = "FIPS 140-1 Monobit test";
  public static final String CSPRNG_QUALITY_TEST_POKER = "FIPS 140-1 Poker test";
  public static final String CSPRNG_QUALITY_TEST_RUNS = "FIPS 140-1 Runs test";
  public static final String CSPRNG_QUALITY_TEST_LONG_RUNS = "FIPS 140-1 Long Runs test";

  private final String name;
  private int successCount;
  private int failCount;

  /**
   * Both counts start at zero, so the result reports not executed until an increment is made.
   */
  public TestResult(String name) {
    this.name = name;
  }

  public TestResult(String name, int successCount, int failCount) {
    this.name = name;
    this.successCount = successCount;
    this.failCount = failCount;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || TestResult.class != obj.getClass()) {
      return false;
    }

    TestResult testResult = (TestResult) obj;

    if (this.successCount != testResult.successCount) {
      return false;
    }
    if (this.failCount != testResult.failCount) {
      return false;
    }

    // Names are compared null-safely, so two results with null names and equal counts are equal.
    return this.name != null ? this.name.equals(testResult.name) : testResult.name == null;
  }

  /**
   * The sum of both counts; for example, 3 successes and 1 failure give 4.
   */
  public int getExecutionCount() {
    return this.successCount + this.failCount;
  }

  public int getFailCount() {
    return this.failCount;
  }

  public String getName() {
    return this.name;
  }

  public int getSuccessCount() {
    return this.successCount;
  }

  @Override
  public int hashCode() {
    int result = this.name != null ? this.name.hashCode() : 0;
    result = 31 * result + this.successCount;
    result = 31 * result + this.failCount;

    return result;
  }

  public void incrementFailCount() {
    this.failCount++;
  }

  public void incrementSuccessCount() {
    this.successCount++;
  }

  public boolean isExecuted() {
    return this.successCount > 0 || this.failCount > 0;
  }

  /**
   * Needs at least one run and no failures: 0 successes and 0 failures is not passed, 5 and 0 is
   * passed, and 5 and 1 is not.
   */
  public boolean isPassed() {
    return this.isExecuted() && this.failCount == 0;
  }

  @Override
  public String toString() {
    return "TestResult{" +
        "name='" + this.name + '\'' +
        ", successCount=" + this.successCount +
        ", failCount=" + this.failCount +
        ", isExecuted=" + this.isExecuted() +
        ", isPassed=" + this.isPassed() +
        '}';
  }
}
