package com.dornemex.abi.core.model.analysis.longer;

public class AnalyticalModel {
}
