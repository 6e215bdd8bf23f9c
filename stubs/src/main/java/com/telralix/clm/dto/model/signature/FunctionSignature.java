// Stand-in for the DTO module of another product (com.telralix.clm), which no Maven registry serves.
package com.telralix.clm.dto.model.signature;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class FunctionSignature {

  /**
   * "owner.name(descriptor)", with a JVM descriptor.
   */
  private String functionDescriptor;

  private String functionParameters;
}
