package com.briroro.recorder;

import java.util.ArrayList;
import java.util.List;

/**
 * An intro or outro template from the maker's backend: a background picture for each orientation
 * and the text fields laid over it.
 */
public class IntroOutroTemplate {
    public String templateName;
    public String hTemplatePath;
    public String vTemplatePath;
    public List<IntroOutroElement> hElementList = new ArrayList<>();
    public List<IntroOutroElement> vElementList = new ArrayList<>();
}
