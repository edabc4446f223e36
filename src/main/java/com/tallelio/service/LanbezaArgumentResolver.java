package com.tallelio.service;

import com.drariria.Lanbeza;
import com.drariria.KingleException;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.drariria.util.Strings;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Spring resolver that hands a fresh Lanbeza, built over the raw servlet request and response, to
 * any handler parameter declared as exactly that type.
 */
public class LanbezaArgumentResolver implements HandlerMethodArgumentResolver {

	/**
	 * 判断是否支持要转换的参数类型
	 */
	@Override
	public boolean supportsParameter(MethodParameter methodParameter) {
		// Exact class match, so a subclass or interface of Lanbeza is not resolved here.
		return methodParameter.getParameterType().equals( com.drariria.Lanbeza.class);
	}

	/**
	 * 当支持后,转换内容
	 */
	@Override
	public Object resolveArgument(MethodParameter methodParameter, ModelAndViewContainer modelAndViewContainer, NativeWebRequest nativeWebRequest, WebDataBinderFactory webDataBinderFactory) throws Exception {
		HttpServletRequest httpRequest = (HttpServletRequest) nativeWebRequest.getNativeRequest();
		HttpServletResponse httpResponse = (HttpServletResponse) nativeWebRequest.getNativeResponse();
		KingleServletRequest req = new KingleServletRequest(httpRequest, httpResponse);
		KingleServletResponse res = new KingleServletResponse(httpResponse);
		// If the constructor throws, lanbeza stays null, so the XML error branches below
		// write through the response instead.
		Lanbeza lanbeza = null;
		try {
			lanbeza = new Lanbeza(req, res);
		} catch (KingleException e) {
			e.printStackTrace();
			// XML requests get the error written into the response body; other requests have it
			// rethrown to the servlet container.
			if (req.isXML()) {
				clearBuffer(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				res.setXML();
				e.printErrorXML(res.getWriter());
			} else {
				throw e;
			}
		} catch (Throwable t) {
			t.printStackTrace();
			if (req.isXML()) {
				clearBuffer(res, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				res.setXML();
				KingleException.printErrorXML("无法预知的错误", t.getMessage(), t, res.getWriter());
			} else {
				throw new ServletException(t);
			}
		}
		// Construction can succeed yet record errors; these are reported with status 800 and
		// joined by a line break tag, while the object is still returned to the handler.
		if (lanbeza != null && lanbeza.checkError()) {
			clearBuffer(res, 800);
			if (req.isXML()) {
				res.setXML();
				KingleException.printErrorXML(Strings.arrayJoin(lanbeza.getError(), "<br/>"), null, null, lanbeza.getWriter());
			} else {
				KingleException.printError(Strings.arrayJoin(lanbeza.getError(), "<br>"), null, null, lanbeza.getWriter());
			}
		}
		return lanbeza;
	}

	/**
	 * Best effort: resetBuffer throws once the response is committed, and any such failure is
	 * ignored so that error output can still go on.
	 */
	private static final void clearBuffer(KingleServletResponse res, int status) {
		try {
			res.resetBuffer();
			res.setStatus(status);
		} catch (Exception e) {
		}
	}
}
