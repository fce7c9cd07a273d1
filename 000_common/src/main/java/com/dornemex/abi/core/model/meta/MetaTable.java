package com.dornemex.abi.core.model.meta;

public class MetaTable {
}
