// Stand-in for the Kingdee platform's AppParam: which app's parameters, for which org.
package kd.bos.entity.param;

public class AppParam {
	private String appId;
	private String viewType;
	private Long orgId;
	private Long actBookId;

	public AppParam() {
	}

	public AppParam(String appId, Long orgId) {
		this.appId = appId;
		this.orgId = orgId;
	}

	public AppParam(String appId, Long orgId, Long actBookId) {
		this(appId, orgId);
		this.actBookId = actBookId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getActBookId() {
		return actBookId;
	}

	public void setActBookId(Long actBookId) {
		this.actBookId = actBookId;
	}
}
