/*
 * Holds a list of carousel images, each described by a full-size URL, a thumbnail URL, a height
 * and a width. Both classes are plain getter/setter beans with no validation or derived values.
 */
package net.dorrilin.common.model;

import java.util.ArrayList;

public class Carousel {

    /**
     * Starts as null rather than an empty list, so readers must null-check before iterating; the
     * setter keeps the caller's list itself, so later changes to that list show through here.
     */
    private ArrayList<CarouselImage> carouselImages = null;

    public ArrayList<CarouselImage> getCarouselImages() {
        return carouselImages;
    }

    public void setCarouselImages(ArrayList<CarouselImage> carouselImages) {
        this.carouselImages = carouselImages;
    }

    public static class CarouselImage {

        /**
         * The dimensions are boxed Integers, so each stays null until its setter is called.
         */
        private Integer imgHeight;
        private String imgThumbnailUrl;
        private String imgUrl;
        private Integer imgWidth;

        public Integer getImgHeight() {
            return imgHeight;
        }

        public void setImgHeight(Integer imgHeight) {
            this.imgHeight = imgHeight;
        }

        public Integer getImgWidth() {
            return imgWidth;
        }

        public void setImgWidth(Integer imgWidth) {
            this.imgWidth = imgWidth;
        }

        public String getImgThumbnailUrl() {
            return imgThumbnailUrl;
        }

        public void setImgThumbnailUrl(String imgThumbnailUrl) {
            this.imgThumbnailUrl = imgThumbnailUrl;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

    }

}
