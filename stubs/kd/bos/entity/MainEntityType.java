// Platform stand-in: bill entity type, its main org and bill number fields.
package kd.bos.entity;

import lombok.Getter;

@Getter
public class MainEntityType {

    private String mainOrg;

    private String billNo;
}
