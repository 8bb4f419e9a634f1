/*
 * Describes a run of bits as a type (gap or block), a length and a count of how often it was seen.
 * Identity rests on the id string built from type and length, so equals and hashCode ignore count,
 * and a repeated run can be tallied by calling incrementCount on the instance already stored.
 */
package ee.talrolor.smartid.cryptolib.dto;

import android.text.TextUtils;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Run implements Serializable {

  private static final long serialVersionUID = -4235697330564047748L;

  public static final int TYPE_GAP = 0;
  public static final int TYPE_BLOCK = 1;

  @Retention(RetentionPolicy.SOURCE)
  public @interface Type {

  }

  private int type;
  private long length;
  private int count;

  public Run(boolean isBlock, long length, int count) {
    this(isBlock ? TYPE_BLOCK : TYPE_GAP, length, count);
  }

  public Run(@Type int type, long length, int count) {
    this.type = type;
    this.length = length;
    this.count = count;
  }

  @Override
  public boolean equals(Object object) {
    if (object instanceof Run) {
      Run run = (Run)object;

      // Two runs with the same type and length are equal even when their counts differ;
      // TextUtils.equals also treats two nulls as equal, though getId never returns null.
      return TextUtils.equals(this.getId(), run.getId());
    }

    // For an object that is not a Run this is Object's identity check, which is always false here.
    return super.equals(object);
  }

  @Override
  public int hashCode() {
    return getId().hashCode();
  }

  public int getCount() {
    return count;
  }

  public String getId() {
    return Run.getId(this.type, this.length);
  }

  public long getLength() {
    return length;
  }

  public int getType() {
    return type;
  }

  public void incrementCount() {
    this.count++;
  }

  @Override
  public String toString() {
    return "Run{" +
        "type=" + type +
        ", length=" + length +
        ", count=" + count +
        '}';
  }

  public static String getId(@Type int type, long length) {
    StringBuilder builder = new StringBuilder();

    // Any type other than TYPE_GAP is labelled block, so type 1 with length 4 gives block_4 and
    // type 0 with length 4 gives gap_4.
    if (type == TYPE_GAP) {
      builder.append("gap");
    } else {
      builder.append("block");
    }

    builder.append("_");
    builder.append(length);

    return builder.toString();
  }

  public static String getId(boolean isBlock, long length) {
    return Run.getId(isBlock ? TYPE_BLOCK : TYPE_GAP, length);
  }

}
