/*
 * Run state shared with a logic unit. Only needArchiveIds has a setter; the other fields are
 * filled by JSON binding.
 */
package kd.fi.aef.logicunit;

import java.util.Set;

import lombok.*;

@Getter
public class ArchiveContext {

    private String dateField;

    private String attachtabJson;

    private String reverseReason;

    private String batchcode;

    @Setter
    private Set<Long> needArchiveIds;
}
