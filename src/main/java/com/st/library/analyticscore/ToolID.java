/*
 * Tools that can identify themselves to initialize; also the key of the per-tool specification
 * map.
 */
package com.st.library.analyticscore;

public enum ToolID {
	STM32CUBEMX, STM32CUBEIDE, STM32CUBEMX_PLUGIN, STM32CUBEPRG, OTHER_TOOL
}
