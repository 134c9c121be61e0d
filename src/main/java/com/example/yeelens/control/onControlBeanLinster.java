package com.example.yeelens.control;

import com.example.yeelens.bean.PlaneControlBean;

/**
 * Gives ControlRun the bean whose frame it sends next.
 */
public interface onControlBeanLinster {
	PlaneControlBean getBean();
}
