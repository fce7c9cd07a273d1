/*
 * Callback for work that runs after a subject model is saved or a theme deleted.
 */
package com.dornemex.abi.manage.handler;

import com.dornemex.abi.data.model.designtime.Box;

public interface ISubjectManageHandler {
    
    void handleAfterSaveModel(String themeId, Box boxModel, Box originalBoxModel);
    
    void handleAfterDeleteTheme(Box box, String themeId);
}
