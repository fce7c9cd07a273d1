/*
 * Holds one field's distinct sample values in insertion order; adding skips nulls and duplicates,
 * and setting null installs a new empty list.
 */
package com.dornemex.abi.ai.dataprofile.collector;

import java.util.ArrayList;
import java.util.List;

public class ValueSampleResult {
    private List<String> valueSamples = new ArrayList<String>();

    public List<String> getValueSamples() {
        return valueSamples;
    }

    public void setValueSamples(List<String> valueSamples) {
        this.valueSamples = valueSamples == null ? new ArrayList<String>() : valueSamples;
    }

    public void addValueSample(String value) {
        if (value != null && !valueSamples.contains(value)) {
            valueSamples.add(value);
        }
    }
}
