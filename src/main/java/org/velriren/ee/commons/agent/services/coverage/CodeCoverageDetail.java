/*
 * Value object for one coverage entry: its coverage kind, a type string, main and secondary detail
 * text, the owning class name and whether the entry was covered. Every field except detail is
 * fixed at construction.
 */
package org.velriren.ee.commons.agent.services.coverage;

public class CodeCoverageDetail {

	private final CoverageType ctype;
	private final String type;
	private final String mainDetail;
	private String detail;
	private final String className;
	private final boolean covered;

	public CodeCoverageDetail(CoverageType ctype, String type, String mainDetail, String detail, String className,
			boolean covered) {
	    super();
		this.ctype = ctype;
		this.type = type;
		this.mainDetail = mainDetail;
	    this.detail = detail;
		this.className = className;
		this.detail = detail;
	    this.covered = covered;
    }

	public CoverageType getCoverageType() {
	    return ctype;
    }

	public String getDetail() {
	    return detail;
    }

	public boolean isCovered() {
	    return covered;
    }

	public String getType() {
	    return type;
    }

	public String getMainDetail() {
	    return mainDetail;
    }

	public String getClassName() {
	    return className;
    }

	public void setDetail(String detail) {
	    this.detail = detail;
    }


	/**
	 * Joins all fields with a comma and a space, for example "ROUTES, GET, /a, x, Foo, true".
	 */
	public String toString() {
		return ""+this.ctype+", "+this.type+", "+this.mainDetail+", "+this.detail+", "+className+", "+covered;
	}
}
