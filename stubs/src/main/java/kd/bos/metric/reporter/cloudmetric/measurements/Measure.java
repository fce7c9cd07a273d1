// Stand-in for the host platform's metric measurement (kd.bos.metric.reporter.cloudmetric.measurements):
// only its shared Jackson ObjectMapper is used.
package kd.bos.metric.reporter.cloudmetric.measurements;

import com.fasterxml.jackson.databind.ObjectMapper;

public class Measure {

    public static final ObjectMapper objectMapper = new ObjectMapper();

    private Measure() {
    }
}
