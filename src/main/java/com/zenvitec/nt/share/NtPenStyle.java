/*
 * Holds one pen's drawing settings: basic line attributes, a block of fountain-pen stroke values,
 * three crayon texture values, and fill and arrow options for shape pens. An unset value is marked
 * by -1 for numbers, null for references, an empty list for lineDash and an empty string for
 * lineDashType, and the is... predicates read those markers. Values come from a default or copy
 * constructor, from a key/value map through setPropertiesFrom, or from an Android Parcel written
 * by writeToParcel. intersectionStyle can be applied to several styles in turn so that only values
 * they all share stay set. equals compares every field except isShapedLine, and hashCode uses only
 * four of them.
 */
package com.zenvitec.nt.share;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parcelable lets a style cross Android process or component boundaries; the field order in
 * writeToParcel and in the private Parcel constructor must stay identical, because a Parcel is
 * read back strictly in the order it was written.
 */
public class NtPenStyle implements Parcelable{

    /**
     * Returns no special-content flags, since no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this field by its exact name CREATOR when unparceling; createFromParcel hands
     * the Parcel to the private constructor, which reads the fields in writeToParcel's order.
     */
    public static final Creator<NtPenStyle> CREATOR = new Creator<NtPenStyle>() {

        @Override
        public NtPenStyle createFromParcel(Parcel source) {
            return new NtPenStyle(source);
        }

        @Override
        public NtPenStyle[] newArray(int size) {
            return new NtPenStyle[size];
        }
    };

    /**
     * Decides which optional blocks travel through a Parcel: "fountainpen" adds the fountain-pen
     * values and "shapepen" adds the fill and arrow values; checkMarkerPen also tests it. null
     * means unset.
     */
    public String       type;
    /**
     * Counts as set only when zero or more; intersectionStyle resets it to -1 when styles
     * disagree.
     */
    public float        lineAlpha;
    /**
     * Boxed and private so that null can mean unset; getLineColor replaces null with opaque black,
     * and setInkColors overwrites this with the first ink color.
     */
    private Integer     lineColor;
    /**
     * Starts as an empty list, which is its unset marker for isLineDash and intersectionStyle;
     * setPropertiesFrom sets it to null when the map has no pattern.
     */
    public List<Float>  lineDash;
    /**
     * Holds one of the names that createLineDashForLineDashType recognises; the empty string is
     * the unset marker used by the constructor and by intersectionStyle.
     */
    public String       lineDashType;
    /**
     * lineWidth, penAngle and penRate count as set only when zero or more, both in their is...
     * predicates and in intersectionStyle.
     */
    public float        lineWidth;
    public float        penAngle;
    public float        penRate;
    /**
     * penId and inkId are null when unset and, with type and lineColor, are the only fields that
     * feed hashCode.
     */
    public String       penId;
    public String       inkId;
    public String       inkType;
    /**
     * Private so that changes go through setInkColors, which keeps lineColor equal to the first
     * entry.
     */
    private List<Integer> inkColors;
    /**
     * trans and the eighteen begin, end and tail values below are parcelled only when type is
     * "fountainpen"; their is... predicates treat exactly -1 as unset, while intersectionStyle
     * treats any negative value as unset.
     */
    public float        trans;
    public float        beginStay;
    public float        beginStayRate;
    public float        beginStayDelta;
    public float        beginRun;
    public float        beginRunRate;
    public float        beginRunDelta;
    public float        endStay;
    public float        endStayRate;
    public float        endStayDelta;
    public float        endRun;
    public float        endRunRate;
    public float        endRunDelta;
    public float        tailStay;
    public float        tailStayRate;
    public float        tailStayDelta;
    public float        tailRun;
    public float        tailRunRate ;
    public float        tailRunDelta;
    /**
     * density, granularity and edgeBlur are stored on a 0 to 1 scale; the ...InDialog accessors
     * convert to and from a 1 to 100 scale.
     */
    public float        density;
    public float        granularity;
    public float        edgeBlur;
    /////shapepen
    public boolean        hasFill ;   // 塗りオンかオフか
    public String         fillType;
    /**
     * Holds packed color ints; setPropertiesFrom builds them either from a single int or from a
     * flat list of R,G,B triples.
     */
    public List<Integer>  fillColors;
    /**
     * -1 marks it unset, as isFillAlpha and intersectionStyle expect.
     */
    public float          fillAlpha;
    public boolean        hasArrow  ;     // 矢印オンかオフか
    /**
     * setPropertiesFrom fills this and arrowKinds from the keys "ArrowType" and "ArrowKinds",
     * which start with a capital letter unlike every other key it reads.
     */
    public String         arrowType;
    public String         arrowKinds;

    /**
     * Gives the unset marker to every field, so a fresh style reports every is... predicate as
     * false; lineDash and lineDashType get an empty list and an empty string rather than null,
     * because those are the markers isLineDash and isLineDashType test.
     */
    public NtPenStyle() {
        super();

        // 未設定の数値項目は -1.0f、参照項目は null
        this.type = null;
        this.lineAlpha = -1.0f;
        this.lineColor = null;
        this.lineDash = new ArrayList<Float>();
        this.lineDashType =  "";
        this.lineWidth = -1.0f;
        this.penAngle = -1.0f;
        this.penRate = -1.0f;
        this.penId = null;
        this.inkId = null;
        this.inkType = null;
        this.inkColors = null;
        this.trans = -1.0f;
        this.beginStay = -1.0f;
        this.beginStayRate = -1.0f;
        this.beginStayDelta = -1.0f;
        this.beginRun = -1.0f;
        this.beginRunRate = -1.0f;
        this.beginRunDelta = -1.0f;
        this.endStay = -1f;
        this.endStayRate = -1f;
        this.endStayDelta = -1f;
        this.endRun = -1f;
        this.endRunRate = -1f;
        this.endRunDelta = -1f;
        this.tailStay = -1f;
        this.tailStayRate = -1f;
        this.tailStayDelta = -1f;
        this.tailRun = -1f;
        this.tailRunRate = -1f;
        this.tailRunDelta = -1f;
        this.density = -1f;
        this.granularity = -1f;
        this.edgeBlur = -1f;
        //shapePen
        hasFill = false;   // 塗りオンかオフか
        fillType = null;
        fillColors = null;
        fillAlpha = -1f;
        hasArrow  = false;     // 矢印オンかオフか
        arrowType = null;
        arrowKinds = null;
    }
    
    /**
     * The three lists are copied into new ArrayLists, so editing a list on the copy leaves the
     * source untouched; strings and the boxed color are shared, which is harmless since they are
     * immutable. isShapedLine is not copied and keeps its initial false.
     */
    public NtPenStyle(NtPenStyle style) {
        super();

        this.type = style.type;
        this.lineAlpha = style.lineAlpha;
        this.lineColor = style.lineColor;
        this.lineDash = (style.lineDash == null) ? null : new ArrayList<Float>(style.lineDash);
        this.lineDashType = style.lineDashType;
        this.lineWidth = style.lineWidth;
        this.penAngle = style.penAngle;
        this.penRate = style.penRate;
        this.penId = style.penId;
        this.inkId = style.inkId;
        this.inkType = style.inkType;
        this.inkColors = (style.inkColors == null) ? null : new ArrayList<Integer>(style.inkColors);
        this.trans = style.trans;
        this.beginStay = style.beginStay;
        this.beginStayRate = style.beginStayRate;
        this.beginStayDelta = style.beginStayDelta;
        this.beginRun = style.beginRun;
        this.beginRunRate = style.beginRunRate;
        this.beginRunDelta = style.beginRunDelta;
        this.endStay = style.endStay;
        this.endStayRate = style.endStayRate;
        this.endStayDelta = style.endStayDelta;
        this.endRun = style.endRun;
        this.endRunRate = style.endRunRate;
        this.endRunDelta = style.endRunDelta;
        this.tailStay = style.tailStay;
        this.tailStayRate = style.tailStayRate;
        this.tailStayDelta = style.tailStayDelta;
        this.tailRun = style.tailRun;
        this.tailRunRate = style.tailRunRate;
        this.tailRunDelta = style.tailRunDelta;
        this.density = style.density;
        this.granularity = style.granularity;
        this.edgeBlur = style.edgeBlur;
        hasFill = style.hasFill;   // 塗りオンかオフか
        fillType = style.fillType;
        fillColors = (style.fillColors == null) ? null : new ArrayList<Integer>(style.fillColors);
        fillAlpha = style.fillAlpha;
        hasArrow  = style.hasArrow;     // 矢印オンかオフか
        arrowType = style.arrowType;
        arrowKinds = style.arrowKinds;
    }

    //accessors
    public String getType()                 { return type; }
    public void setType(String type)        { this.type = type; }
    public float getLineAlpha()            { return lineAlpha; }
    public void  setLineAlpha(float lineAlpha) { this.lineAlpha = lineAlpha; }

    /**
     * Returns the stored color, or opaque black when none is set, so an explicit black and an
     * unset color read the same here; use isLineColor to tell them apart.
     */
    public int getLineColor()              {
        if(lineColor != null) {
            return lineColor.intValue();
        }else{
            return Color.argb(255,0,0,0);
        }
    }

    /**
     * Sets only lineColor; inkColors keeps whatever list it had.
     */
    public void setLineColor(int color)      { this.lineColor = Integer.valueOf(color);}
    public List<Float> getLineDash()            { return lineDash; }
    /**
     * Stores the caller's list itself, so later changes to that list show up in this style.
     */
    public void setLineDash(List<Float>   lineDash) { this.lineDash = lineDash; }
    public String getLineDashType()        { return lineDashType; }
    public void  setLineDashType(String lineDashType) { this.lineDashType = lineDashType;}
    public float getLineWidth()            { return lineWidth; }
    public void  setLineWidth(float width) { this.lineWidth = width; }
    public float getPenAngle()             { return penAngle; }
    public void  setPenAngle(float penAngle) { this.penAngle = penAngle;}
    public float getPenRate()              { return penRate; }
    public void  setPenRate(float penRate) { this.penRate = penRate; }
    public String getPenId()               { return penId; }
    public void  setPenId(String penId)    { this.penId = penId;}
    public String getInkId()               { return inkId; }
    public void setInkId(String inkId)      { this.inkId = inkId; }
    public String getInkType()             { return inkType; }
    public void  setInkType(String inkType) { this.inkType = inkType; }

    public List<Integer> getInkColors()       { return inkColors; }
    /**
     * Keeps lineColor in step with the ink colors: a non-null list makes its first entry the line
     * color, and null clears the line color too. An empty non-null list makes get(0) throw
     * IndexOutOfBoundsException after inkColors has already been replaced.
     */
    public void          setInkColors(List<Integer> inkColors)
    {
        this.inkColors = inkColors;
        if(inkColors != null) {
            this.lineColor = inkColors.get(0);

        }else{
            this.lineColor = null;
        }
    }

    public float getTrans()             { return trans;}
    public void  setTrans(float trans)  { this.trans = trans; }
    public float getBeginStay()         { return beginStay; }
    public void  setBeginStay(float beginStay) { this.beginStay = beginStay; }
    public float getBeginStayRate()     { return this.beginStayRate; }
    public void  setBeginStayRate(float beginStayRate) { this.beginStayRate = beginStayRate; }
    public float getBeginStayDelta() { return this.beginStayDelta; }
    public void  setBeginStayDelta(float beginStayDelta) { this.beginStayDelta = beginStayDelta; }
    public float getBeginRun() { return this.beginRun; }
    public void  setBeginRun(float beginRun) { this.beginRun = beginRun; }
    public float getBeginRunRate() { return this.beginRunRate; }
    public void  setBeginRunRate(float beginRunRate) { this.beginRunRate = beginRunRate; }
    public float getBeginRunDelta() { return this.beginRunDelta; }
    public void  setBeginRunDelta(float beginRunDelta) { this.beginRunDelta = beginRunDelta; }
    public float getEndStay() { return this.endStay; }
    public void  setEndStay(float endStay) { this.endStay = endStay; }
    public float getEndStayRate() { return this.endStayRate; }
    public void  setEndStayRate(float endStayRate) { this.endStayRate = endStayRate; }
    public float getEndStayDelta() { return this.endStayDelta; }
    public void  setEndStayDelta(float endStayDelta) { this.endStayDelta = endStayDelta; }
    public float getEndRun() { return this.endRun; }
    public void  setEndRun(float endRun) { this.endRun = endRun; }
    public float getEndRunRate() { return this.endRunRate; }
    public void  setEndRunRate(float endRunRate) { this.endRunRate = endRunRate; }
    public float getEndRunDelta() { return this.endRunDelta; }
    public void  setEndRunDelta(float endRunDelta) { this.endRunDelta = endRunDelta; }
    public float getTailStay() { return this.tailStay; }
    public void  setTailStay(float tailStay) { this.tailStay = tailStay; }
    public float getTailStayRate() { return this.tailStayRate; }
    public void  setTailStayRate(float tailStayRate) { this.tailStayRate = tailStayRate; }
    public float getTailStayDelta() { return this.tailStayDelta; }
    public void  setTailStayDelta(float tailStayDelta) { this.tailStayDelta = tailStayDelta; }
    public float getTailRun() { return this.tailRun; }
    public void  setTailRun(float tailRun) { this.tailRun = tailRun; }
    public float getTailRunRate() { return this.tailRunRate; }
    public void  setTailRunRate(float tailRunRate) { this.tailRunRate = tailRunRate; }
    public float getTailRunDelta() { return this.tailRunDelta; }
    public void  setTailRunDelta(float tailRunDelta) { this.tailRunDelta = tailRunDelta; }
    public float getDensity() { return this.density; }
    public void  setDensity(float density) { this.density = density; }

    //ダイヤログ上の濃さ 0->-1  1 -100
    public float getDensityInDialog() { float result = -1.0f; if(density < 0.01f) result =  -1.0f; else if(density < 1.0f) result = density*100.0f; else result = 100.0f; return result;  }
    /**
     * Inverse of getDensityInDialog: below 1 stores the -1 marker, 50 stores 0.5, and 100 or more
     * stores 1.0, so setting 50 then reading gives 50 back.
     */
    public void  setDensityInDialog(float density)    { if(density < 1.0f)  this.density = -1.0f; else if(density < 100.0f) this.density = density/100.0f; else this.density = 1.0f; }
    //ダイヤログ上の粗さ 0 -> -1
    public float getGranularity() { return this.granularity; }
    public void  setGranularity(float granularity) { this.granularity = granularity; }
    /**
     * Same mapping as density: stored 0.2 reads as 20, below 0.01 reads as -1, and 1 or more reads
     * as 100.
     */
    public float getGranularityInDialog() {
        float result = -1.0f;
        if(granularity < 0.01f) result =  -1.0f;
        else if(granularity < 1.0f) result = granularity*100.0f;
        else result = 100.0f;
        return result;
    }
    /**
     * Dialog values below 1 clear the field to -1; 75 is stored as 0.75, and 100 or more is stored
     * as 1.0.
     */
    public void  setGranularityInDialog(float granularity)    {
        if(granularity < 1.0f) this.granularity = -1.0f;
        else if(granularity < 100.0f) this.granularity = granularity/100.0f;
        else this.granularity = 1.0f;
    }

    //ダイヤログ上のエッジブラー 0->-1  1 -100
    public float getEdgeBlur() { return this.edgeBlur; }
    public void  setEdgeBlur(float edgeBlur) { this.edgeBlur = edgeBlur; }
    /**
     * Unlike density and granularity, the cut-off here is below 0 rather than below 0.01, so a
     * stored 0 reads as 0 and counts as a real value; stored 0.4 reads as 40 and -1 reads as -1.
     */
    public float getEdgeBlurInDialog()    {
        float result = -1.0f;
        if(edgeBlur < 0.0f) result =  -1.0f;
        else if(edgeBlur < 1.0f) result = edgeBlur*100.0f;
        else result = 100.0f;
        return result;
    }
    /**
     * A dialog value of 0 is stored as 0, so zero blur stays set; negatives store -1, 30 stores
     * 0.3, and 100 or more stores 1.0.
     */
    public void  setEdgeBlurInDialog(float edgeBlur)    {
        if(edgeBlur < 0.0f) this.edgeBlur = -1.0f;
        else if(edgeBlur < 100.0f) this.edgeBlur = edgeBlur/100.0f;
        else this.edgeBlur = 1.0f;
    }

    //ShapePen

    public boolean getHasFill() { return this.hasFill; }
    /**
     * Only this flag is changed; fillType, fillColors and fillAlpha keep their values when the
     * fill is switched off.
     */
    public void  setHasFill(boolean hasFill) { this.hasFill = hasFill; }     // 塗りオンかオフか

    public String getFillType() { return this.fillType; }
    public void  setFillType(String fillType) { this.fillType= fillType; }

    public List<Integer> getFillColors() { return this.fillColors; }
    /**
     * Stores the caller's list itself without copying it.
     */
    public void  setFillColors(List<Integer> fillColors) { this.fillColors = fillColors; }

    public float getFillAlpha() { return this.fillAlpha; }
    public void  setFillAlpha(float fillAlpha) { this.fillAlpha = fillAlpha; }

    public boolean getHasArrow() { return this.hasArrow; }
    /**
     * Only this flag is changed; arrowType and arrowKinds keep their values when the arrow is
     * switched off.
     */
    public void  setHasArrow(boolean hasArrow) { this.hasArrow = hasArrow; }     // 矢印オンかオフか

    public String getArrowType() { return this.arrowType; }
    public void  setArrowType(String arrowType) { this.arrowType = arrowType; }

    public String getArrowKinds() { return this.arrowKinds; }
    public void  setArrowKinds(String arrowKinds) { this.arrowKinds = arrowKinds; }



    //有効設定
    public boolean isType()             { return  (this.type != null); };

    /**
     * Set means zero or more, so any negative alpha counts as unset, not only -1.
     */
    public boolean isLineAlpha()             { boolean result = (lineAlpha >= 0.0f );  return result;  };

    public boolean isLineColor()             {  return  (lineColor != null); };

    public boolean isLineDash()             {  return  (lineDash == null || lineDash.size() > 0); };  // 長さ0の場合のみ false

    public boolean isLineDashType()             {  return  (lineDashType == null || lineDashType.length() > 0); };  // 長さ0の場合のみ false

    /**
     * lineWidth, penAngle and penRate count as set at zero or above, which matches the tests
     * intersectionStyle applies to them.
     */
    public boolean isLineWidth()           {  return (lineWidth >= 0.0f ); };

    public boolean isPenAngle()             {  return  (penAngle >= 0.0f ); };

    public boolean isPenRate()             { return (penRate >= 0.0f);  };

    public boolean isPenId()             {  return  (penId != null); };

    public boolean isInkId()             {  return  (inkId != null); };

    public boolean isInkType()             {   return  (inkType != null); };

    public boolean isInkColors()             {   return  (inkColors != null); };

    /**
     * From here on a numeric value is unset only when it is exactly -1; any other negative number
     * counts as set.
     */
    public boolean isTrans()             { boolean result = ( trans != -1.0f); return result;  };
    public boolean isBeginStay()             { return (  beginStay != -1.0f); }
    public boolean isBeginStayRate()             { return ( beginStayRate != -1.0f); }
    public boolean isBeginStayDelta()             { return (  beginStayDelta != -1.0f); }
    public boolean isBeginRun()             { return (  beginRun != -1.0f); }
    public boolean isBeginRunRate()             {  return ( beginRunRate != -1.0f); }
    public boolean isBeginRunDelta()             { return (  beginRunDelta != -1.0f); }
    public boolean isEndStay()             { return (  endStay != -1.0f); }
    public boolean isEndStayRate()             { return (  endStayRate != -1.0f); }
    public boolean isEndStayDelta()             { return (  endStayDelta != -1.0f); }
    public boolean isEndRun()             { return (  endRun != -1.0f); }
    public boolean isEndRunRate()             { return (  endRunRate != -1.0f); }
    public boolean isEndRunDelta()             { return (  endRunDelta != -1.0f); }
    public boolean isTailStay()             { return (  tailStay != -1.0f); }
    public boolean isTailStayRate()             { return (  tailStayRate != -1.0f); }
    public boolean isTailStayDelta()             { return (  tailStayDelta != -1.0f); }
    public boolean isTailRun()             { return (  tailRun != -1.0f); }
    public boolean isTailRunRate()             { return (  tailRunRate != -1.0f); }
    public boolean isTailRunDelta()             {  return ( tailRunDelta != -1.0f); }


    public boolean isDensity()             {       return ( density != -1.0f); }
    public boolean isGranularity()             { return (  granularity != -1.0f); }
    public boolean isEdgeBlur()             { return (  edgeBlur != -1.0f); }

    /**
     * The fill and arrow flags have no predicate, because a boolean has no unset state.
     */
    public boolean isFillType()     {   return (fillType != null); }
    public boolean isFillColors()     {   return (fillColors != null); }
    public boolean isFillAlpha()     {   return (fillAlpha != -1.0f); }
    public boolean isArrowType()     {   return (arrowType != null); }
    public boolean isArrowKinds()     {   return (arrowKinds != null); }

    /**
     * True only for the three marker-pen type names; a null type gives false without calling
     * equals.
     */
    public boolean checkMarkerPen() { return (null != type && ("markerpen".equals(type) || "shapemarkerpen".equals(type) || "shapedlinemarkerpen".equals(type))); }

    /**
     * Public flag that starts false; of the methods in this class, only its own accessors read or
     * write it.
     */
    public boolean isShapedLine=false;
    public boolean getIsShapedLine(){ return this.isShapedLine;  }
    /**
     * Only the flag changes; no other field of the style is adjusted.
     */
    public void  setIsShapedLine(boolean isShapedLine) { this.isShapedLine = isShapedLine; }

    //他のものと異なる部分をあらわす
    public void intersectionStyle( NtPenStyle other)
    {
        // Narrows this style to the values it shares with other, field by field: a value that is
        // already unset stays unset, and a set value is reset to its unset marker when other has
        // it unset or different. A null other leaves everything as it is. Calling this on one
        // style against each selected style in turn leaves only the values they all share.
        if(other == null) return;

        // String fields are compared with equals; for example "pencil" against "pencil" is kept,
        // while against "marker" or null it becomes null.
        if(this.type != null){
            if(other.type == null || other.type.equals(type) == false) {
                this.type  = null;
            }

        }
        // Numeric fields use non-negative as set: this 0.8 against other 0.8 stays 0.8, against
        // 0.5 or -1 it becomes -1, and an existing -1 stays -1 whatever other holds.
        if(this.lineAlpha >= 0.0f){

            if(other.lineAlpha < 0.0f || other.lineAlpha != this.lineAlpha) {
                this.lineAlpha = -1.0f;
            }
        }
        // Compared by Integer value, not by reference, so equal colors boxed separately still
        // match.
        if(this.lineColor != null){

            if(other.lineColor == null || other.lineColor.equals(this.lineColor) == false) {
                this.lineColor = null;
            }
        }
        // Resets to an empty list, the unset marker for isLineDash, not to null; a null lineDash
        // here is left null. List equality compares elements in order, so [10, 5] and [5, 10]
        // differ.
        if(this.lineDash != null && lineDash.size() > 0){

            if(other.lineDash == null || other.lineDash.size() == 0 || other.lineDash.equals(this.lineDash) == false ) {
                this.lineDash = new ArrayList<Float>();
            }
        }
        // Resets to the empty string that serves as its unset marker; a null type is left
        // untouched.
        if(this.lineDashType != null && lineDashType.length() > 0){

            if(other.lineDashType == null || other.lineDashType.length() == 0 || other.lineDashType.equals(this.lineDashType) == false ) {
                this.lineDashType = "";
            }
        }
        if(this.lineWidth >= 0.0f ){

            if(other.lineWidth < 0.0f || other.lineWidth != this.lineWidth) {
                this.lineWidth = -1.0f;
            }
        }
        if(this.penAngle >= 0.0f){

            if(other.penAngle < 0.0f || other.penAngle != this.penAngle) {
                this.penAngle = -1.0f;
            }
        }
        if(this.penRate >= 0.0f){

            if(other.penRate < 0.0f || other.penRate != this.penRate) {
                this.penRate = -1.0f;
            }
        }
        if(this.penId != null){

            if(other.penId == null || other.penId.equals(this.penId) == false) {
                this.penId = null;
            }
        }
        if(this.inkId != null){

            if(other.inkId == null || other.inkId.equals(this.inkId) == false ) {
                this.inkId = null;
            }
        }
        if(this.inkType != null){

            if(other.inkType == null || other.inkType.equals(this.inkType) == false ) {
                this.inkType = null;
            }
        }
        // inkColors and lineColor are narrowed on their own, so one can survive while the other is
        // cleared.
        if(this.inkColors != null){

            if(other.inkColors == null ||  other.inkColors.equals(this.inkColors) == false) {
                this.inkColors = null;
            }
        }
        // ############################################### fountain pen
        if(this.trans >= 0.0f){
            if(other.trans < 0.0f || other.trans != this.trans) {
                this.trans = -1.0f;
            }
        }
        if(this.beginStay >= 0.0f){
            if(other.beginStay < 0.0f || other.beginStay != this.beginStay) {
                this.beginStay = -1.0f;
            }
        }
        if(this.beginStayRate >= 0.0f){
            if(other.beginStayRate < 0.0f || other.beginStayRate != this.beginStayRate) {
                this.beginStayRate = -1.0f;
            }
        }
        if(this.beginStayDelta >= 0.0f){
            if(other.beginStayDelta < 0.0f || other.beginStayDelta != this.beginStayDelta) {
                this.beginStayDelta = -1.0f;
            }
        }
        if(this.beginRun >= 0.0f){
            if(other.beginRun < 0.0f || other.beginRun != this.beginRun) {
                this.beginRun = -1.0f;
            }
        }
        if(this.beginRunRate >= 0.0f){
            if(other.beginRunRate < 0.0f || other.beginRunRate != this.beginRunRate) {
                this.beginRunRate = -1.0f;
            }
        }
        if(this.beginRunDelta >= 0.0f){
            if(other.beginRunDelta < 0.0f || other.beginRunDelta != this.beginRunDelta) {
                this.beginRunDelta = -1.0f;
            }
        }
        if(this.endStay >= 0.0f){
            if(other.endStay < 0.0f || other.endStay != this.endStay) {
                this.endStay = -1.0f;
            }
        }
        if(this.endStayRate >= 0.0f){
            if(other.endStayRate < 0.0f || other.endStayRate != this.endStayRate) {
                this.endStayRate = -1.0f;
            }
        }
        if(this.endStayDelta >= 0.0f){
            if(other.endStayDelta < 0.0f || other.endStayDelta != this.endStayDelta) {
                this.endStayDelta = -1.0f;
            }
        }
        if(this.endRun >= 0.0f){
            if(other.endRun < 0.0f || other.endRun != this.endRun) {
                this.endRun = -1.0f;
            }
        }
        if(this.endRunRate >= 0.0f){
            if(other.endRunRate < 0.0f || other.endRunRate != this.endRunRate) {
                this.endRunRate = -1.0f;
            }
        }
        if(this.endRunDelta >= 0.0f){
            if(other.endRunDelta < 0.0f || other.endRunDelta != this.endRunDelta) {
                this.endRunDelta = -1.0f;
            }
        }
        if(this.tailStay >= 0.0f){
            if(other.tailStay < 0.0f || other.tailStay != this.tailStay) {
                this.tailStay = -1.0f;
            }
        }
        if(this.tailStayRate >= 0.0f){
            if(other.tailStayRate < 0.0f || other.tailStayRate != this.tailStayRate) {
                this.tailStayRate = -1.0f;
            }
        }
        if(this.tailStayDelta >= 0.0f){
            if(other.tailStayDelta < 0.0f || other.tailStayDelta != this.tailStayDelta) {
                this.tailStayDelta = -1.0f;
            }
        }
        if(this.tailRun >= 0.0f){
            if(other.tailRun < 0.0f || other.tailRun != this.tailRun) {
                this.tailRun = -1.0f;
            }
        }
        if(this.tailRunRate >= 0.0f){
            if(other.tailRunRate < 0.0f || other.tailRunRate != this.tailRunRate) {
                this.tailRunRate = -1.0f;
            }
        }
        if(this.tailRunDelta >= 0.0f){
            if(other.tailRunDelta < 0.0f || other.tailRunDelta != this.tailRunDelta) {
                this.tailRunDelta = -1.0f;
            }
        }

        //###################################### Crayon

        if(this.density >= 0.0f){
            if(other.density < 0.0f || other.density != this.density) {
                this.density = -1.0f;
            }
        }
        if(this.granularity >= 0.0f){

            if(other.granularity < 0.0f || other.granularity != this.granularity) {
                this.granularity = -1.0f;
            }
        }
        if(this.edgeBlur >= 0.0f){

            if(other.edgeBlur < 0.0f || other.edgeBlur != this.edgeBlur) {
                this.edgeBlur = -1.0f;
            }
        }

        // The fill flag stays on only when both styles have it on; true against false gives false,
        // and false is never turned back to true.
        if(this.hasFill == true){
            if(other.hasFill == false) {
                this.hasFill = false;
            }
        }
        if(this.fillType != null){
            if(other.fillType == null || other.fillType.equals(this.fillType) == false ) {
                this.fillType = null;
            }
        }
        // Compared with List.equals, so the color lists must match in length, order and value.
        if(this.fillColors != null){
            if(other.fillColors == null || other.fillColors.equals(this.fillColors) == false ) {
                this.fillColors = null;
            }
        }
        if(this.fillAlpha >= 0.0f){
            if(other.fillAlpha < 0.0f || other.fillAlpha != this.fillAlpha) {
                this.fillAlpha = -1.0f;
            }
        }
        // Same rule as the fill flag: the arrow stays on only when both styles have it on.
        if(this.hasArrow == true){
            if(other.hasArrow == false) {
                this.hasArrow = false;
            }
        }
        if(this.arrowType != null){
            if(other.arrowType == null || other.arrowType.equals(this.arrowType) == false ) {
                this.arrowType = null;
            }
        }
        if(this.arrowKinds != null){
            if(other.arrowKinds == null || other.arrowKinds.equals(this.arrowKinds) == false ) {
                this.arrowKinds = null;
            }
        }
    }
    
    // ラインダッシュの設定
    public static List<Float> createLineDashForLineDashType(String lineDashType)
    {
        // Maps a dash-type name to a fresh, mutable pattern list; null or an unknown name gives
        // null. The lengths 1, 2, 4 and 6 match the lengths that setPropertiesFrom uses to infer a
        // type from a pattern, so the two mappings agree.
        List<Float> pattern = null;
        if(lineDashType == null){
            pattern = null;
        }
        else if("dotted".equals(lineDashType)){
            pattern = new ArrayList<Float>(Arrays.asList(0.0f));
        }
        else if("dashed".equals(lineDashType)){
            pattern = new ArrayList<Float>(Arrays.asList(10.0f, 5.0f));
        }
        else if("longDashedShortDashed".equals(lineDashType)){
            pattern = new ArrayList<Float>(Arrays.asList(30.0f, 6.0f, 6.0f, 6.0f));
        }
        else if("longDashedSoubleShortDashed".equals(lineDashType)){
            pattern = new ArrayList<Float>(Arrays.asList(30.0f, 6.0f, 6.0f, 6.0f, 6.0f, 6.0f));
        }
        else{
            pattern = null;
        }

        return pattern;
    }

    // 辞書から設定値を読み込む
    @SuppressWarnings("unchecked")
    public void setPropertiesFrom(Map<String, Object> dictionary) {
        // Number values are read through Number.floatValue, so Integer, Double and Float all work,
        // and a non-number throws ClassCastException. An absent key leaves its field as it was,
        // except lineDash and lineDashType, which are reset or derived below.
        Object lineAlphaObj = dictionary.get("lineAlpha");
        if (lineAlphaObj != null) {
            this.lineAlpha = ((Number) lineAlphaObj).floatValue();
        }

        // Only an Integer is accepted; it becomes the line color and also a one-entry inkColors
        // list, so the two stay in step as setInkColors would keep them.
        Object inkColorsObj = dictionary.get("lineColor");
        if (inkColorsObj != null && (inkColorsObj instanceof Integer)) {
            Integer lineColor = (Integer)inkColorsObj; //インク色
            this.lineColor = lineColor;
            this.inkColors = new ArrayList<Integer>() {{ add(lineColor); }};
        }

        Object lineDashObj = dictionary.get("lineDash");
        // An absent pattern clears lineDash to null, not to the empty list the constructor uses,
        // so isLineDash then returns true.
        if(lineDashObj == null) {
            this.lineDash = null;
        } else if(lineDashObj instanceof List<?>){
            List<Float> list = new ArrayList<Float>();
            List<?> dash = (List<?>) lineDashObj;

            // Each entry is turned into a Float: Integer, Double and Float are converted directly,
            // and anything else is parsed from its toString, so "2.5" becomes 2.5 while a
            // non-numeric string throws NumberFormatException and a null entry throws
            // NullPointerException.
            for (Object value : dash) {

                    if (value instanceof Integer) {
                        list.add(((Integer) value).floatValue());
                    } else if ((value instanceof Double)) {
                        list.add(((Double) value).floatValue());
                    } else if (value instanceof Float) {
                        list.add(((Float) value).floatValue());
                    } else {
                        list.add(Float.valueOf(value.toString()));
                    }
            }
            // An empty list is stored as null; a value that is not a List leaves the previous
            // lineDash in place.
            this.lineDash = (list.size() > 0) ? list : null;
        }

        Object lineDashTypeObj = dictionary.get("lineDashType");
        // With no explicit type, the pattern length picks one: [10, 5] has two entries and gives
        // "dashed", a single entry gives "dotted", while a length of 3 or 5 clears both the
        // pattern and the type.
        if(lineDashTypeObj == null) {
            // 種別の指定がなければパターンの長さから決める
            if(this.lineDash != null){
                switch(this.lineDash.size()){
                    case 1: this.lineDashType = "dotted";
                    break;
                    case 2: this.lineDashType = "dashed";
                    break;
                    case 4: this.lineDashType = "longDashedShortDashed";
                    break;
                    case 6: this.lineDashType = "longDashedSoubleShortDashed";
                    break;
                    default:
                    this.lineDash = null;
                    this.lineDashType = null;
                    break;
                }
            }else{
                this.lineDashType = null;
            }

        }else{
            if(lineDashTypeObj != null) {

                // An explicit type is stored as given and not checked against the pattern length;
                // a non-String value throws ClassCastException.
                this.lineDashType = (String) lineDashTypeObj;
            }
        }

        Object lineWidthObj = dictionary.get("lineWidth");
        if (lineWidthObj != null) {
            this.lineWidth = ((Number) lineWidthObj).floatValue();
        }
        Object penAngleObj = dictionary.get("penAngle");
        if (penAngleObj != null) {
            this.penAngle = ((Number) penAngleObj).floatValue();
        }
        Object penRateObj = dictionary.get("penRate");
        if (penRateObj != null) {
            this.penRate = ((Number) penRateObj).floatValue();
        }

        // ############################################### fountain pen
        Object transObj = dictionary.get("trans");
        if (transObj != null) {
            this.trans = ((Number) transObj).floatValue();
        }
        Object beginStayObj = dictionary.get("beginStay");
        if (beginStayObj != null) {
            this.beginStay = ((Number) beginStayObj).floatValue();
        }
        Object beginStayRateObj = dictionary.get("beginStayRate");
        if (beginStayRateObj != null) {
            this.beginStayRate = ((Number) beginStayRateObj).floatValue();
        }
        Object beginStayDeltaObj = dictionary.get("beginStayDelta");
        if (beginStayDeltaObj != null) {
            this.beginStayDelta = ((Number) beginStayDeltaObj).floatValue();
        }
        Object beginRunObj = dictionary.get("beginRun");
        if (beginRunObj != null) {
            this.beginRun = ((Number) beginRunObj).floatValue();
        }
        Object beginRunRateObj = dictionary.get("beginRunRate");

        if (beginRunRateObj != null) {
            this.beginRunRate = ((Number) beginRunRateObj).floatValue();
        }
        Object beginRunDeltaObj = dictionary.get("beginRunDelta");
        if (beginRunDeltaObj != null) {
            this.beginRunDelta = ((Number) beginRunDeltaObj).floatValue();
        }
        Object endStayObj = dictionary.get("endStay");
        if (endStayObj != null) {
            this.endStay = ((Number) endStayObj).floatValue();
        }
        Object endStayRateObj = dictionary.get("endStayRate");
        if (endStayRateObj != null) {
            this.endStayRate = ((Number) endStayRateObj).floatValue();
        }
        Object endStayDeltaObj = dictionary.get("endStayDelta");
        if (endStayDeltaObj != null) {
            this.endStayDelta = ((Number) endStayDeltaObj).floatValue();
        }
        Object endRunObj = dictionary.get("endRun");
        if (endRunObj != null) {
            this.endRun = ((Number) endRunObj).floatValue();
        }
        Object endRunRateObj = dictionary.get("endRunRate");
        if (endRunRateObj != null) {
            this.endRunRate = ((Number) endRunRateObj).floatValue();
        }
        Object endRunDeltaObj = dictionary.get("endRunDelta");
        if (endRunDeltaObj != null) {
            this.endRunDelta = ((Number) endRunDeltaObj).floatValue();
        }
        Object tailStayObj = dictionary.get("tailStay");
        if (tailStayObj != null) {
            this.tailStay = ((Number) tailStayObj).floatValue();
        }
        Object tailStayRateObj = dictionary.get("tailStayRate");
        if (tailStayRateObj != null) {
            this.tailStayRate = ((Number) tailStayRateObj).floatValue();
        }
        Object tailStayDeltaObj = dictionary.get("tailStayDelta");
        if (tailStayDeltaObj != null) {
            this.tailStayDelta = ((Number) tailStayDeltaObj).floatValue();
        }
        Object tailRunObj = dictionary.get("tailRun");
        if (tailRunObj != null) {
            this.tailRun = ((Number) tailRunObj).floatValue();
        }
        Object tailRunRateObj = dictionary.get("tailRunRate");
        if (tailRunRateObj != null) {
            this.tailRunRate = ((Number) tailRunRateObj).floatValue();
        }
        Object tailRunDeltaObj = dictionary.get("tailRunDelta");
        if (tailRunDeltaObj != null) {
            this.tailRunDelta = ((Number) tailRunDeltaObj).floatValue();
        }

        Object densityObj = dictionary.get("density");
        if (densityObj != null) {
            this.density = ((Number) densityObj).floatValue();
        }
        Object granularityObj = dictionary.get("granularity");
        if (granularityObj != null) {
            this.granularity = ((Number) granularityObj).floatValue();
        }
        Object edgeBlurObj = dictionary.get("edgeBlur");
        if (edgeBlurObj != null) {
            this.edgeBlur = ((Number) edgeBlurObj).floatValue();
        }


        //////////////////////////////////////

        Object hasFillObj = dictionary.get("hasFill");
        if (hasFillObj != null) {
            // The value must be a Boolean; any other type throws ClassCastException.
            this.hasFill =  (Boolean)hasFillObj;
        }
        Object fillTypeObj = dictionary.get("fillType");
        if (fillTypeObj != null) {
            this.fillType =  (String)fillTypeObj;
        }
        Object fillColorsObj = dictionary.get("fillColors"); //インク色
        if (fillColorsObj != null && fillColorsObj instanceof Integer) {
            // A single Integer becomes a fixed-size one-entry list from Arrays.asList, so adding
            // to it later throws UnsupportedOperationException.
            this.fillColors=  Arrays.asList(new Integer[]{(Integer)fillColorsObj});
        } else if(fillColorsObj != null && fillColorsObj instanceof  List) {
            List<Integer> rgbList = (List<Integer>)fillColorsObj; // 3の倍数分だけ R,G,B の組として読む
            int fillIdx = 0;
            ArrayList<Integer> fillRGBList = new ArrayList<Integer>(rgbList.size()/3);
            // lastIdx rounds the length down to a multiple of 3, so a trailing incomplete triple
            // is ignored: [255, 0, 0, 0, 0, 255, 7] gives lastIdx 6 and two colors, with the final
            // 7 dropped.
            int lastIdx = rgbList.size()/3*3;
            for(fillIdx = 0; fillIdx < lastIdx; fillIdx +=3){
                // Color.rgb always yields a fully opaque color, so fill opacity lives only in
                // fillAlpha.
                int fillColor = Color.rgb(rgbList.get(fillIdx).intValue(), rgbList.get(fillIdx+1).intValue(), rgbList.get(fillIdx+2).intValue()); //インク色
                fillRGBList.add(fillColor);
            }
            this.fillColors=  fillRGBList;
        }

        Object fillAlphaObj = dictionary.get("fillAlpha");
        if (fillAlphaObj != null) {
            this.fillAlpha =  ((Number) fillAlphaObj).floatValue();
        }

        Object hasArrowObj = dictionary.get("hasArrow");
        if (hasArrowObj != null) {
            // Same Boolean cast as hasFill.
            this.hasArrow =  (Boolean)hasArrowObj;
        }
        Object arrowTypeObj = dictionary.get("ArrowType");
        if (arrowTypeObj != null) {
            this.arrowType =  (String)arrowTypeObj;
        }
        Object arrowKindsObj = dictionary.get("ArrowKinds");
        if (arrowKindsObj != null) {
            this.arrowKinds =  (String)arrowKindsObj;
        }
    }


    ////Equals/////
    //比較
    public boolean equals(Object obj) {

        // nullだったり、別のクラスだったりした場合、比較しない（同一性のチェック）
        if ( obj == this ) return true;
        // Identity is checked first so that comparing a style with itself returns at once.
        if ( obj == null ) return false;

        if ( obj instanceof NtPenStyle ) {
            NtPenStyle   other   = (NtPenStyle) obj;

            // The reference test covers both-null and same-instance cases; if the references
            // differ, a null on either side or unequal text means unequal.
            if(this.type != other.type){
                if(this.type == null || other.type == null || this.type.equals(other.type) == false)
                    return false;
            }
			// Floats are compared with !=, so two unset -1 values match, 0.0 and -0.0 match, and
			// NaN never matches, which makes a style holding NaN unequal even to a copy of itself.
			if(this.lineAlpha != other.lineAlpha) return false;
			if(this.lineColor != other.lineColor){
                if(this.lineColor == null || other.lineColor == null || this.lineColor.equals(other.lineColor) == false)
                   return false;
            }
            if(this.lineDash != other.lineDash) {
                if(this.lineDash == null || other.lineDash == null || this.lineDash.equals(other.lineDash) == false)
                    return false;
            }
            // A null type on this side requires a null type on the other side; an empty string is
            // a value of its own and does not match null.
            if(this.lineDashType != null){
                if(this.lineDashType.equals(other.lineDashType) == false)
                    return false;
            }else{
                if(this.lineDashType != other.lineDashType) return false;
            }
			if(this.lineWidth != other.lineWidth) return false;
			if(this.penAngle != other.penAngle) return false;
			if(this.penRate != other.penRate) return false;
			if(this.penId != other.penId){
				if(this.penId == null || other.penId == null || this.penId.equals(other.penId) == false)
                   return false;
            }
			if(this.inkId != other.inkId){
				if(this.inkId == null || other.inkId == null || this.inkId.equals(other.inkId) == false)
                   return false;
            }
			if(this.inkType != other.inkType){
				if(this.inkType == null || other.inkType == null || this.inkType.equals(other.inkType) == false)
                   return false;
            }
			if(this.inkColors != other.inkColors){
				if(this.inkColors == null || other.inkColors == null || this.inkColors.equals(other.inkColors) == false)
                   return false;
            }

            // The remaining groups are checked by the three helpers, each of which repeats the
            // identity and type checks before comparing its own fields.
            if(this.fountainEquals(obj) == false) return false;
            if(this.crayonEquals(obj) == false) return false;
            if(this.fillAndArrowEquals(obj) == false) return false;
        } else {
            return false;
        }

        return true;
    }

	/**
	 * Compares only trans and the eighteen begin, end and tail values, so it can report a match
	 * between styles that differ in every other field.
	 */
	public  boolean fountainEquals(Object obj) {
        // nullだったり、別のクラスだったりした場合、比較しない（同一性のチェック）
        if ( obj == this ) return true;
        if ( obj == null ) return false;

        if ( obj instanceof NtPenStyle ) {
            NtPenStyle   other   = (NtPenStyle) obj;

			if(this.trans != other.trans)  return false;
			if(this.beginStay != other.beginStay)  return false;
			if(this.beginStayRate != other.beginStayRate)  return false;
			if(this.beginStayDelta != other.beginStayDelta)  return false;
			if(this.beginRun != other.beginRun)  return false;
			if(this.beginRunRate != other.beginRunRate)  return false;
			if(this.beginRunDelta != other.beginRunDelta)  return false;
			if(this.endStay != other.endStay)  return false;
			if(this.endStayRate != other.endStayRate)  return false;
			if(this.endStayDelta != other.endStayDelta)  return false;
			if(this.endRun != other.endRun)  return false;
			if(this.endRunRate != other.endRunRate)  return false;
			if(this.endRunDelta != other.endRunDelta)  return false;
			if(this.tailStay != other.tailStay)  return false;
			if(this.tailStayRate != other.tailStayRate)  return false;
			if(this.tailStayDelta != other.tailStayDelta)  return false;
			if(this.tailRun != other.tailRun)  return false;
			if(this.tailRunRate != other.tailRunRate)  return false;
			if(this.tailRunDelta != other.tailRunDelta)  return false;
        } else {
            return false;
        }

        return true;
	}

    /**
     * Compares only density, granularity and edgeBlur, using the same float rules as equals.
     */
    public boolean crayonEquals(Object obj) {

        // nullだったり、別のクラスだったりした場合、比較しない（同一性のチェック）
        if ( obj == this ) return true;
        if ( obj == null ) return false;

        if ( obj instanceof NtPenStyle ) {
            NtPenStyle   other   = (NtPenStyle) obj;
            if(this.density != other.density)  return false;
            if(this.granularity != other.granularity)  return false;
            if(this.edgeBlur != other.edgeBlur)  return false;
        } else {
            return false;
        }

        return true;
    }

    /**
     * Compares both flags, the fill type and colors, the fill alpha and the two arrow strings; the
     * color lists must match element by element in order.
     */
    public boolean fillAndArrowEquals(Object obj) {
        // nullだったり、別のクラスだったりした場合、比較しない（同一性のチェック）
        if ( obj == this ) return true;
        if ( obj == null ) return false;

        if ( obj instanceof NtPenStyle ) {
            NtPenStyle   other   = (NtPenStyle) obj;
            if(this.hasFill != other.hasFill)  return false;
            if(this.fillType != other.fillType){
                if(this.fillType == null || other.fillType == null || this.fillType.equals(other.fillType) == false)
                   return false;
            }
            if(this.fillColors != other.fillColors){
                if(this.fillColors == null || other.fillColors == null || this.fillColors.equals(other.fillColors) == false)
                    return false;
            }
            if(this.fillAlpha != other.fillAlpha)  return false;
            if(this.hasArrow != other.hasArrow)  return false;
            if(this.arrowType != other.arrowType){
                if(this.arrowType == null || other.arrowType == null || this.arrowType.equals(other.arrowType) == false)
                    return false;
            }
            if(this.arrowKinds != other.arrowKinds){
                if(this.arrowKinds == null || other.arrowKinds == null || this.arrowKinds.equals(other.arrowKinds) == false)
                     return false;
            }
        } else {
            return false;
        }

        return true;
    }

    ///////hashCode////
    public int hashCode() {
        // Sums the hashes of type, line color, pen id and ink id, skipping any that are unset.
        // Because equals compares all four, equal styles always give equal hashes; int addition
        // simply wraps on overflow.
        int hash = 0;
        if (this.isType())      hash += this.getType().hashCode();
        // getLineColor is called only when a color is set, so the black fallback never reaches the
        // hash.
        if (this.isLineColor())   hash += this.getLineColor();
        if (this.isPenId())   hash += this.getPenId().hashCode();
        if (this.isInkId())   hash += this.getInkId().hashCode();
        return hash;
    }


    @Override
    public String toString() {
        // Builds a one-line description for logging; fountain-pen and crayon values appear only
        // when set, and the fill and arrow parts appear only when their flags are on.
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("type=%s,", this.type != null ? this.type : "(null)") );
        sb.append(String.format("alpha=%f,", this.lineAlpha));
        sb.append(String.format("color=%08x,", this.lineColor));
        sb.append(String.format("width=%f,", this.lineWidth));
        sb.append("dash=");
        if (this.lineDash != null) {
            int count = 0;
            sb.append('[');
            // count is incremented after each comparison, so a comma goes before every entry
            // except the first, giving for example [10.0,5.0].
            for (float f : this.lineDash)
                sb.append(count++ > 0 ? "," : "").append(String.valueOf(f));
            sb.append(']');
        } else {
            sb.append("(null)");
        }
        sb.append(String.format("dashType=%s,",  this.lineDashType));
        sb.append(String.format(",angle=%f,", this.penAngle));
        sb.append(String.format("rate=%f,", this.penRate));
        sb.append(String.format("penId=%s,", this.penId != null ? this.penId : "(null)"));
        sb.append(String.format("inkId=%s,", this.inkId != null ? this.inkId : "(null)"));
        sb.append(String.format("inkType=%s,", this.inkType != null ? this.inkType : "(null)"));

        sb.append("inkColors=");
        if (this.inkColors != null) {
            int count = 0;
            sb.append('[');
            // Each color is printed as hexadecimal without padding, so opaque red prints as
            // ffff0000.
            for (int cr : this.inkColors)
                sb.append((count++ > 0) ? "," : "").append(Integer.toHexString(cr));
            sb.append(']');
        } else {
            sb.append("(null)");
        }

        // fountain pen
        if (this.isTrans()) sb.append(String.format("trans=%f", this.trans));
        // Each triple is printed when its first value is set; the rate and delta then appear even
        // if they are still -1.
        if (this.isBeginStay()) sb.append(String.format("beginStay=(%f,%f,%f)", this.beginStay, this.beginStayRate, this.beginStayDelta));
        if (this.isBeginRun()) sb.append(String.format("beginRun=(%f,%f,%f)", this.beginRun, this.beginRunRate, this.beginRunDelta));
        if (this.isEndStay()) sb.append(String.format("endStay=(%f,%f,%f)", this.endStay, this.endStayRate, this.endStayDelta));
        if (this.isEndRun()) sb.append(String.format("endRun=(%f,%f,%f)", this.endRun, this.endRunRate, this.endRunDelta));
        if (this.isTailStay()) sb.append(String.format("tailStay=(%f,%f,%f)", this.tailStay, this.tailStayRate, this.tailStayDelta));
        if (this.isTailRun()) sb.append(String.format("tailRun=(%f,%f,%f)", this.tailRun, this.tailRunRate, this.tailRunDelta));

        // crayonpen
        if (this.isDensity()) sb.append(String.format("density=%f,", this.density));
        if (this.isGranularity()) sb.append(String.format("granularity=%f,", this.granularity));
        if (this.isEdgeBlur()) sb.append(String.format("edgeBlur=%f,", this.edgeBlur));

        // shapepen
        if (this.hasFill) {
            sb.append("fill(");
            // optional
            if (this.isFillType()) sb.append(String.format("fillType=%s", this.fillType));
            // isFillColors has already ruled out null, so the "(null)" branch below is never
            // taken.
            if (this.isFillColors()) {
                sb.append("fillColors=");
                if (this.fillColors != null) {
                    int count = 0;
                    sb.append('[');
                    for (int cr : this.fillColors)
                        sb.append((count++ > 0) ? "," : "").append(Integer.toHexString(cr));
                    sb.append(']');
                } else {
                    sb.append("(null)");
                }
            }

            sb.append("),");
        }
        if (this.hasArrow) {
            sb.append("arrow(");
            // optional
            if (this.isArrowType()) sb.append(String.format("arrowType=%s,", this.arrowType));
            if (this.isArrowKinds()) sb.append(String.format("arrowKinds=%s", this.arrowKinds));
            sb.append("),");
        }

        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write has a matching read in the same position of the private constructor;
        // reordering, adding or removing a write without changing the reader makes every later
        // read pick up the wrong value.
        dest.writeString(this.type);
        dest.writeFloat(this.lineAlpha);
        // writeValue records a type tag, so a null color survives the round trip as null, which
        // writeInt could not express.
        dest.writeValue(this.lineColor);
        // writeList records each element's type, so the Float and Integer entries come back as the
        // same types.
        dest.writeList(this.lineDash);
        dest.writeString(this.lineDashType);
        dest.writeFloat(this.lineWidth);
        dest.writeFloat(this.penAngle);
        dest.writeFloat(this.penRate);
        dest.writeString(this.penId);
        dest.writeString(this.inkId);
        dest.writeString(this.inkType);
        dest.writeList(this.inkColors);

        // The reader has already read type when it reaches this point, so it tests the same string
        // and takes the same branch; a type change between writing and reading is not possible.
        if("fountainpen".equals(this.type) == true){
            dest.writeFloat(this.trans);
            dest.writeFloat(this.beginStay);
            dest.writeFloat(this.beginStayRate);
            dest.writeFloat(this.beginStayDelta);
            dest.writeFloat(this.beginRun);
            dest.writeFloat(this.beginRunRate);
            dest.writeFloat(this.beginRunDelta);
            dest.writeFloat(this.endStay);
            dest.writeFloat(this.endStayRate);
            dest.writeFloat(this.endStayDelta);
            dest.writeFloat(this.endRun);
            dest.writeFloat(this.endRunRate);
            dest.writeFloat(this.endRunDelta);
            dest.writeFloat(this.tailStay);
            dest.writeFloat(this.tailStayRate);
            dest.writeFloat(this.tailStayDelta);
            dest.writeFloat(this.tailRun);
            dest.writeFloat(this.tailRunRate);
            dest.writeFloat(this.tailRunDelta);
        }

        // Booleans are written as ints, 1 for true and 0 for false, because this method writes
        // everything else as plain ints, floats, strings and lists.
        if("shapepen".equals(this.type) == true){
            dest.writeInt(this.hasFill ? 1 : 0);
            dest.writeString(this.fillType);
            dest.writeList(this.fillColors);
            dest.writeFloat(this.fillAlpha);
            dest.writeInt(this.hasArrow ? 1 : 0);
            dest.writeString(this.arrowType);
            dest.writeString(this.arrowKinds);
        }


    }


    /**
     * Reads the fields in exactly the order writeToParcel wrote them; passing null as the class
     * loader is enough because only Integer, Float and String values come back.
     */
    private NtPenStyle(Parcel src) {
        this.type = src.readString();
        this.lineAlpha = src.readFloat();
        // readValue returns an Object, so the cast restores the boxed color, and null when none
        // was written.
        this.lineColor = (Integer)src.readValue(null);
        this.lineDash = src.readArrayList(null);
        this.lineDashType = src.readString();
        this.lineWidth = src.readFloat();
        this.penAngle = src.readFloat();
        this.penRate = src.readFloat();
        this.penId = src.readString();
        this.inkId = src.readString();
        this.inkType = src.readString();
        this.inkColors = src.readArrayList(null);

        // Only a "fountainpen" Parcel carries these nineteen floats; for every other type they are
        // given the -1 unset marker, matching a default-constructed style.
        if("fountainpen".equals(this.type) == true) {
            this.trans = src.readFloat();
            this.beginStay = src.readFloat();
            this.beginStayRate = src.readFloat();
            this.beginStayDelta = src.readFloat();
            this.beginRun = src.readFloat();
            this.beginRunRate = src.readFloat();
            this.beginRunDelta = src.readFloat();
            this.endStay = src.readFloat();
            this.endStayRate  = src.readFloat();
            this.endStayDelta = src.readFloat();
            this.endRun = src.readFloat();
            this.endRunRate = src.readFloat();
            this.endRunDelta = src.readFloat();
            this.tailStay = src.readFloat();
            this.tailStayRate = src.readFloat();
            this.tailStayDelta = src.readFloat();
            this.tailRun = src.readFloat();
            this.tailRunRate = src.readFloat();
            this.tailRunDelta = src.readFloat();}
        else{
            this.trans = -1f;
            this.beginStay = -1f;
            this.beginStayRate = -1f;
            this.beginStayDelta = -1f;
            this.beginRun = -1f;
            this.beginRunRate = -1f;
            this.beginRunDelta = -1f;
            this.endStay = -1f;
            this.endStayRate  = -1f;
            this.endStayDelta = -1f;
            this.endRun = -1f;
            this.endRunRate = -1f;
            this.endRunDelta = -1f;
            this.tailStay = -1f;
            this.tailStayRate = -1f;
            this.tailStayDelta = -1f;
            this.tailRun = -1f;
            this.tailRunRate = -1f;
            this.tailRunDelta = -1f;}
        // A "shapepen" Parcel carries the fill and arrow values; other types get false flags and
        // null or -1 markers, as in the default constructor.
        if("shapepen".equals(this.type) == true) {
            // Any non-zero int reads as true, which matches the 1 written for true.
            this.hasFill = src.readInt() == 0 ? false : true;
            this.fillType = src.readString();
            // readList appends into the list it is given, so a fresh list is created first; after
            // this a shape pen's fillColors is never null, even when an empty list was written.
            this.fillColors = new ArrayList<Integer>();
            src.readList(this.fillColors, null);
            this.fillAlpha = src.readFloat();
            this.hasArrow = src.readInt() == 0 ? false : true;
            this.arrowType = src.readString();
            this.arrowKinds = src.readString();}
        else{
            this.hasFill = false;   // 塗りオンかオフか
            this.fillType = null;
            this.fillColors = null;
            this.fillAlpha = -1f;
            this.hasArrow  = false;     // 矢印オンかオフか
            this.arrowType = null;
            this.arrowKinds = null;
        }
    }


    //////////////////////////////////////////////

    // 空の辞書を返す
    public static HashMap<String, Object> dictionaryFromPenStyle(NtPenStyle aPenStyle)
    {
        HashMap<String, Object> dictionary = new HashMap<String, Object>();

        return dictionary;
    }

    // 既定値のスタイルを返す
    public static NtPenStyle penStyleFromDictionary(HashMap<String, Object> dictionary)
    {
        NtPenStyle penStyle = new NtPenStyle();

        return penStyle;
    }

}
