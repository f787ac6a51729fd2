/*
 * Pairs a print template id with its print type; it has getters only.
 */
package kd.fi.aef.entity;

import lombok.Getter;

@Getter
public class PrintIdandType {

    private String printId;

    private String printType;
}
