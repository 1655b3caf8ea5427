package org.velriren.ee.commons.agent.services.sensitive.utils;

import java.util.Date;

import org.velriren.ee.commons.agent.services.sensitive.Transformation;
import org.velriren.ee.commons.analyzers.AttackBlockedException;
import org.velriren.ee.commons.app.Application;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.AttackLog;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.VulnerabilityType;

public class BlockingTransformation implements Transformation {

    /**
     * Never returns normally; every call ends in AttackBlockedException.
     */
    public String apply(String t) {
        // The attack is logged only when an application is registered. When one is, a current HTTP
        // request is assumed.
        if (ContextHolder.getApplication()!=null){
	        Application app = ContextHolder.getApplication();
	        RequestInfo info = ContextHolder.getHttpRequest().getRequestInfo();
	        AttackLog attackLog = new AttackLog(new Date(), VulnerabilityType.SENSITIVE_DATA_VIOLATION.name(), info.url, null, null,null, VulnerabilityOriginType.PARAMETER, info.localIp, info.remoteIp, info.userName, null, 0L);
			attackLog.setActionTaken(AttackLog.ActionTaken.BLOCK);
	        app.getInfoPipeline().addInfo(attackLog);
        }
        throw new AttackBlockedException("Blocking sensitive data","Blocking sensitive data");
    }

}
