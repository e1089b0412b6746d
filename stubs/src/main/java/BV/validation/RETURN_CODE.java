/*
 * Stand-in for the BV PRIS validation library, which cannot be had here: return codes of
 * Validation.check.
 */
package BV.validation;

public enum RETURN_CODE {
  OK(0),
  CATEGORY_NOT_HANDLED(1),
  BAD_ENCODING(2),
  BAD_VERSION(3),
  NO_NEXT_UPDATE(4),
  NO_CRL_NUMBER(5),
  NO_AUTHORITY_KEY_IDENTIFIER(6);

  private final int value;

  RETURN_CODE(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
