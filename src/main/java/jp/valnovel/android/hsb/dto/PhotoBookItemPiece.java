/*
 * Describes a tappable region on a photobook page as either a circle, given by center and radius,
 * or a polygon, given by a vertex array. It also carries the region's image link, id and totals.
 * The shape code decides which of the geometry fields apply.
 */
package jp.valnovel.android.hsb.dto;

import android.graphics.PointF;

public class PhotoBookItemPiece {
	int photobook_id;
	String image_url;
	String thumb_url;
	int comment_total;
	int like_total;

	/**
	 * 0 equals POLYGON, so the no-argument constructor yields a polygon with a null vertex array.
	 */
	int shape = 0;
	public static int POLYGON = 0;
	public static int CIRCLE = 1;
	PointF centerPoint = null;
	double radius = 0;
	PointF[] polygonVertex = null;

	public PhotoBookItemPiece() {
	}

	/**
	 * @category 对应CIRCLE
	 */
	public PhotoBookItemPiece(PointF centerPoint, double radius) {
		shape = CIRCLE;
		this.centerPoint = centerPoint;
		this.radius = radius;
	}

	/**
	 * @category 对应POLYGON
	 */
	public PhotoBookItemPiece(PointF... polygonVertex) {
		shape = POLYGON;
		this.polygonVertex = polygonVertex;
	}

	public int getShape() {
		return shape;
	}

	public void setShape(int shape) {
		this.shape = shape;
	}

	public PointF getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(PointF centerPoint) {
		this.centerPoint = centerPoint;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public PointF[] getPolygonVertex() {
		return polygonVertex;
	}

	public void setPolygonVertex(PointF... polygonVertex) {
		this.polygonVertex = polygonVertex;
	}

	/**
	 * Both image URL accessors read and write thumb_url.
	 */
	public String getImage_url() {
		return thumb_url;
	}

	public void setImage_url(String image_url) {
		this.thumb_url = image_url;
	}

	public int getPhotobook_id() {
		return photobook_id;
	}

	public void setPhotobook_id(int photobook_id) {
		this.photobook_id = photobook_id;
	}

	public int getLike_total() {
		return like_total;
	}

	public void setLike_total(int like_total) {
		this.like_total = like_total;
	}

	public int getComment_total() {
		return comment_total;
	}

	public void setComment_total(int comment_total) {
		this.comment_total = comment_total;
	}

	/**
	 * Copies only the geometry from the template: shape, center, vertices and radius. The id, URL
	 * and totals stay unchanged, and the center point and vertex array are shared with the
	 * template rather than copied.
	 */
	public void and(PhotoBookItemPiece piceTemplate) {
		shape = piceTemplate.shape;
		centerPoint = piceTemplate.centerPoint;
		polygonVertex = piceTemplate.polygonVertex;
		radius = piceTemplate.radius;
	}
}
