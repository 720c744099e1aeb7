/*
 * Plain data holder for one BOM entry. It keeps the quantity parameters (numerator, denominator,
 * fixed scrap, scrap rate, quantity type) as untyped Objects, and Long ids for the entry, its BOM,
 * parent and child material, configured code, work center and work station, plus a jump-level
 * flag. It has no logic: each getter returns what the matching setter last stored.
 */
package kd.bd.mpdm.common.mftorderbom.utils;

public class BomBaseData {

	/**
	 * Typed as Object, not BigDecimal, so callers must cast or convert these quantity values
	 * themselves; they are null until set.
	 */
	private Object qtynumerator;
	
	private Object qtydenominator;
	
	private Object fixscrap;
	
	private Object scraprate;
	
	private Object qtytype;
	
	private Long bomEntryId;
	
	private Long bomId;
	
	/**
	 * Primitive, so it reads false until setIsJump is called, while the Long ids below stay null
	 * until set.
	 */
	private boolean isjumplevel;
	
	private Long pmaterialid;
	
	private Long materialID;
	
	private Long configeCodeId;
	
	private Long workCenter;
	
	private Long workStation;

	public Object getQtynumerator() {
		return qtynumerator;
	}

	public void setQtynumerator(Object qtynumerator) {
		this.qtynumerator = qtynumerator;
	}

	public Object getQtydenominator() {
		return qtydenominator;
	}

	public void setQtydenominator(Object qtydenominator) {
		this.qtydenominator = qtydenominator;
	}

	public Object getFixscrap() {
		return fixscrap;
	}

	public void setFixscrap(Object fixscrap) {
		this.fixscrap = fixscrap;
	}

	public Object getScraprate() {
		return scraprate;
	}

	public void setScraprate(Object scraprate) {
		this.scraprate = scraprate;
	}

	public Long getBomEntryId() {
		return bomEntryId;
	}

	public void setBomEntryId(Long bomentryid) {
		this.bomEntryId = bomentryid;
	}

	public Long getBomId() {
		return bomId;
	}

	public void setBomId(Long bomid) {
		this.bomId = bomid;
	}

	public Object getQtytype() {
		return qtytype;
	}

	public void setQtytype(Object qtytype) {
		this.qtytype = qtytype;
	}

	public boolean getIsJump() {
		return this.isjumplevel;
	}

	public void setIsJump(boolean jumplevel) {
		this.isjumplevel = jumplevel;
	}

	public Long getPMaterialid() {
		return pmaterialid;
	}

	/**
	 * Pairs with getPMaterialid even though the names differ.
	 */
	public void setPMaterial(Long pmaterial) {
		this.pmaterialid = pmaterial;
	}

	public Long getMaterilID() {
		return materialID;
	}

	public void setMaterilID(Long materialid) {
		this.materialID = materialid;
	}

	public Long getConfigedCodeId() {
		return configeCodeId;
	}

	public void setConfigedCodeId(Long configeCodeid) {
		this.configeCodeId = configeCodeid;
	}

	public Long getWorkCenterId() {
		return workCenter;
	}

	public void setWorkCenterId(Long workcenter) {
		this.workCenter = workcenter;
	}

	public Long getWorkStationId() {
		return workStation;
	}

	public void setWorkStationId(Long workstation) {
		this.workStation = workstation;
	}
}
