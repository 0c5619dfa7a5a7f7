// Stand-in for the zapatec framework's base tag, which no registry serves.
package com.zapatec.tags;

import javax.servlet.jsp.tagext.TagSupport;

/** the base of the zapatec JSP tags */
public abstract class ZapaTagSupport extends TagSupport {
}
