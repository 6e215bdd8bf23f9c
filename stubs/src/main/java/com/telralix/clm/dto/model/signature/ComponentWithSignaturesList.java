// Stand-in for the DTO module of another product (com.telralix.clm), which no Maven registry serves.
package com.telralix.clm.dto.model.signature;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComponentWithSignaturesList {

  private List<ComponentWithSignatures> components;
}
