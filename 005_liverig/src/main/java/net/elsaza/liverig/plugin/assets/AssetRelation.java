package net.elsaza.liverig.plugin.assets;

/**
 * A relation from a source asset to a destination asset, named by a tag and valid from begin to
 * end (epoch milliseconds). A null id marks a relation not saved yet; a null begin or end leaves
 * that side of the interval open.
 */
public class AssetRelation {
    private Integer id;
    private String srcType;
    private String srcId;
    private String dstType;
    private String dstId;
    private String tag;
    private Long begin;
    private Long end;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public String getSrcId() {
        return srcId;
    }

    public void setSrcId(String srcId) {
        this.srcId = srcId;
    }

    public String getDstType() {
        return dstType;
    }

    public void setDstType(String dstType) {
        this.dstType = dstType;
    }

    public String getDstId() {
        return dstId;
    }

    public void setDstId(String dstId) {
        this.dstId = dstId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Long getBegin() {
        return begin;
    }

    public void setBegin(Long begin) {
        this.begin = begin;
    }

    public Long getEnd() {
        return end;
    }

    public void setEnd(Long end) {
        this.end = end;
    }
}
