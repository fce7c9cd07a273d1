/*
 * Lists the source kinds as lowercase constants, so name() returns exactly these spellings.
 */
package com.dornemex.abi.workbench.model;

public enum SourceEnum
{
    subject, bill, dashboard, report, control, extreport, workbench, all, metric
}
