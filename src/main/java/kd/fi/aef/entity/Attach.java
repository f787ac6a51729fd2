/*
 * Holds one bill attachment: its owner bill, name, extension, location and size.
 */
package kd.fi.aef.entity;

import lombok.*;

@Getter
@Setter
public class Attach {

    private String billId;

    private String billType;

    private String extName;

    private String fileName;

    private String url;

    private Long fileSize;
}
