/*
 * Binds the generic page type to CheckDTO, giving paged check results a concrete class.
 */
package net.ixrito.ixrito_pro_desktop.dto.paginate;

import net.ixrito.ixrito_pro_desktop.dto.CheckDTO;

public class CheckPageDTO extends PageDTO<CheckDTO> {

	private static final long serialVersionUID = 1L;
	
}
