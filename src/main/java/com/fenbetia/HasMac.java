package com.fenbetia;

import java.util.Comparator;

/**
 * Guarantees that the implementing class can return a MacAddress.
 */
public interface HasMac {

  /**
   * Comparator that compares HasMac objects. Can be used to sort HasMac objects
   * based on their MAC addresses. Note that any two objects with the same MAC
   * address will be considered equal for the purposes of the
   * HasMac.COMPARATOR.
   */
  static final Comparator<HasMac> COMPARATOR = new Comparator<HasMac>() {
    public int compare(HasMac a, HasMac b) {
      // Neither MAC may be null. Objects with the same MAC compare as 0, so sorted sets keep only
      // one of them.
      return a.getMAC().compareTo(b.getMAC());
    }
  };

  /**
   * Gets the MacAddress for this object. This is intended for objects that
   * generate one and only one MAC address.
   *
   * @return MacAddress for this object
   */
  public MacAddress getMAC();
}
