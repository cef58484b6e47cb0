package com.melvirel.cpc.bsf.model.ccm;

/**
 * Parameters are model elements too. Their multiplicity gives minOccurs and maxOccurs in the XML
 * form.
 */
public interface ICcmParameter extends ICcmModelElement
{

  /**
   * Values returned by getKind; RETURN is a separate kind alongside in, out and inout.
   */
  public final static int DIRECTION_IN = 1;
  public final static int DIRECTION_OUT = 2;
  public final static int DIRECTION_INOUT = 3;
  public final static int DIRECTION_RETURN = 4;


  /**
   * The default value to be used in case the representing xml element is missing
   */
  public String getDefaultValue ();

  /**
   * Indicates whether the parameter is a in, an out or an inOut
   */
  public int getKind ();

  /**
   * The type of this parameter. In practice, the type is limited to primitive types
   */
  public ICcmClassifier getType ();

  /**
   * The CCMAttribute that is linked with this parameter
   */
  public ICcmAttribute getLinkedAttribute ();

  /**
   * The multiplicity speficies the an upper and lower bound for minOccurs and maxOccurs
   */
  public ICcmMultiplicityRange getMultiplicity ();
}
