// Stand-in for the host data warehouse's SQL kinds (com.dornemex.bos.qing.dw.model): STANDARD is
// SQL that the warehouse database runs as it is.
package com.dornemex.bos.qing.dw.model;

public enum SqlType {
    STANDARD
}
