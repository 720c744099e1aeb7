/*
 * Serializable bean that carries one record's values in private fields with plain getters and
 * setters: long, double, Boolean and String values that are stored and returned exactly as given,
 * with no checks, conversion or derived values.
 */
package kd.bd.mpdm.common.modeltype.model;

import java.io.Serializable;

public class MrTypeModel implements Serializable {
   /**
    * Changing this value stops instances serialized under the current value from being
    * deserialized into this class.
    */
   private static final long serialVersionUID = 6877780563555581120L;

   private long id;
   /**
    * Boolean wrapper, so unlike the primitive fields (which default to 0) it stays null until set,
    * and unboxing that null into a boolean throws NullPointerException.
    */
   private Boolean multiple;
   private long manufacturer;
   private long bodytype;
   /**
    * Kept as a String, not a boolean, so any text the caller passes is stored unchanged.
    */
   private String iswinlet;
   private double length;
   private double wide;
   private double height;
   private long sizeunit;
   private double lightweight;
   private double maxweight;
   private double wtunit;

   public long getId() {
      return this.id;
   }

   public void setId(long id) {
      this.id = id;
   }

   public Boolean getMultiple() {
      return this.multiple;
   }

   public void setMultiple(Boolean multiple) {
      this.multiple = multiple;
   }

   public long getManufacturer() {
      return this.manufacturer;
   }

   public void setManufacturer(long manufacturer) {
      this.manufacturer = manufacturer;
   }

   public long getBodytype() {
      return this.bodytype;
   }

   public void setBodytype(long bodytype) {
      this.bodytype = bodytype;
   }

   public String getIswinlet() {
      return this.iswinlet;
   }

   public void setIswinlet(String iswinlet) {
      this.iswinlet = iswinlet;
   }

   public double getLength() {
      return this.length;
   }

   public void setLength(double length) {
      this.length = length;
   }

   public double getWide() {
      return this.wide;
   }

   public void setWide(double wide) {
      this.wide = wide;
   }

   public double getHeight() {
      return this.height;
   }

   public void setHeight(double height) {
      this.height = height;
   }

   public long getSizeunit() {
      return this.sizeunit;
   }

   public void setSizeunit(long sizeunit) {
      this.sizeunit = sizeunit;
   }

   public double getLightweight() {
      return this.lightweight;
   }

   public void setLightweight(double lightweight) {
      this.lightweight = lightweight;
   }

   public double getMaxweight() {
      return this.maxweight;
   }

   public void setMaxweight(double maxweight) {
      this.maxweight = maxweight;
   }

   public double getWtunit() {
      return this.wtunit;
   }

   public void setWtunit(double wtunit) {
      this.wtunit = wtunit;
   }

}
