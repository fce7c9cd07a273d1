/*
 * Previews a designer map by building its SVG from a JSON model and returning the markup as a
 * string.
 */
package com.dornemex.abi.service;

import com.dornemex.abi.map.builder.MapBuilder;
import com.dornemex.abi.map.designer.model.DesigntimeMapModel;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class MapDesignerService implements IMapDesignerService {
    public byte[] preview(Map<String, String> params) {
        String jsonModel = params.get("model");
        // Decoding runs outside the try block, so a malformed model leaves the method as an
        // exception, while build failures are returned as error responses.
        DesigntimeMapModel model = JsonUtil.decodeFromString(jsonModel, DesigntimeMapModel.class);
        try {
            // The SVG is built entirely in memory and read back as UTF-8 text.
            ByteArrayOutputStream stm = new ByteArrayOutputStream();
            MapBuilder svgBuilder = new MapBuilder();
            svgBuilder.saveBuiltSvg(model, stm);

            String content = stm.toString("utf-8");
            return ResponseUtil.output(new ResponseSuccessWrap(content));
        } catch (Exception ex) {
            return ResponseUtil.output(ex);
        }
    }
}
