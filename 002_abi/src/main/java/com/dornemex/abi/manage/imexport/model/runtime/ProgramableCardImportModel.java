package com.dornemex.abi.manage.imexport.model.runtime;

/**
 * One programmable card theme (theme type "2") being imported. It carries only what every theme
 * import carries: the package file, the group ids saved so far and the resulting theme id.
 */
public class ProgramableCardImportModel extends AbstractThemeImportModel {
}
