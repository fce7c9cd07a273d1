/*
 * Mutable holder of six int counters, shared by DataAccessModel and TotalRowModel. Each counter
 * starts at zero, and TotalRowModel relies on that when it accumulates sums into its own fields.
 */
package com.dornemex.abi.manage.accessanalysis.model;

public class AccessModel {
    private int visit;
    private int export;
    private int print;
    private int publish;
    private int push;
    /**
     * Total is set on its own; nothing here keeps it equal to the sum of the other five.
     */
    private int total;

    public int getVisit() {
        return visit;
    }

    public void setVisit(int visit) {
        this.visit = visit;
    }

    public int getExport() {
        return export;
    }

    public void setExport(int export) {
        this.export = export;
    }

    public int getPrint() {
        return print;
    }

    public void setPrint(int print) {
        this.print = print;
    }

    public int getPublish() {
        return publish;
    }

    public void setPublish(int publish) {
        this.publish = publish;
    }

    public int getPush() {
        return push;
    }

    public void setPush(int push) {
        this.push = push;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
