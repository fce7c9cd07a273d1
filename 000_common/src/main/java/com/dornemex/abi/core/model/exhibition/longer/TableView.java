package com.dornemex.abi.core.model.exhibition.longer;

public class TableView {
}
