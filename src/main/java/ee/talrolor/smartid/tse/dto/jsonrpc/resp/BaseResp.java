/*
 * Serializable base for the response objects, holding a tag. isFor compares tags with
 * TextUtils.equals, so two null tags match and null never matches a non-null tag.
 */
package ee.talrolor.smartid.tse.dto.jsonrpc.resp;

import android.text.TextUtils;

import java.io.Serializable;

public abstract class BaseResp implements Serializable {
	private static final long serialVersionUID = 8653063142695508651L;

	protected String tag;

	public BaseResp(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public String toString() {
		return "BaseResp{" +
				"tag='" + tag + '\'' +
				'}';
	}

	public boolean isFor(String tag) {
		return TextUtils.equals(this.tag, tag);
	}
}
