package org.velriren.ee.commons.agent.services.sensitive.utils;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.agent.services.sensitive.Transformation;

public class ObfuscationTransformation implements Transformation {
    int numCharacters = 0;
    char filler = '*';

    public ObfuscationTransformation numCharacters(final int numCharacters) {
        this.numCharacters = numCharacters;
        return this;
    }

    public ObfuscationTransformation filler(final char filler) {
        this.filler = filler;
        return this;
    }

    public void setNumCharacters(final int numCharacters) {
        this.numCharacters = numCharacters;
    }

    public void setFiller(final char filler) {
        this.filler = filler;
    }

    public int getNumCharacters() {
        return numCharacters;
    }

    public char getFiller() {
        return filler;
    }


    public String apply(String t) {
        if(numCharacters==0){
            return StringUtils.obfuscate(t,t.length()/2,filler);
        }else if(t.length()<numCharacters){
            return t;
        }
        return StringUtils.obfuscate(t,numCharacters,filler);
    }

}
